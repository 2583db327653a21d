/*
 * Shows OBD connection status and offers either the telemetry panel when connected or a retry of
 * the saved connection when the user is logged in and set up. The reconnecting flag lives only in
 * this screen instance and is toggled around repository.reconnect, with invalidate redrawing the
 * template after each change.
 */
package br.com.lansalia.vaelon.car

import androidx.car.app.CarContext
import androidx.car.app.model.Action
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template

internal class CarConnectionScreen(
    carContext: CarContext,
    repository: CarExperienceRepository
) : VaelonCarScreen(carContext, repository) {
    private var reconnecting = false

    override fun onGetTemplate(): Template {
        val state = state()
        // Precedence: a live connection beats an in-progress retry, and a connection error is
        // shown before the login and setup hints.
        val body = when {
            state.connected -> "${state.connectionLabel}. A leitura OBD é somente leitura e continua no celular."
            reconnecting -> "O Android está tentando reencontrar o adaptador validado."
            state.connectionError != null -> state.connectionError
            !state.authenticated -> "Entre no VÆLON pelo celular antes de usar a central do carro."
            !state.setupComplete -> "Conclua o veículo, as permissões e o OBD pelo celular."
            else -> "O OBDII não está conectado. Você pode tentar a reconexão salva ou abrir a tela de conexão no celular."
        }
        val template = MessageTemplate.Builder(body)
            .setTitle("Conexão do veículo")
            .setHeaderAction(Action.BACK)
        if (state.connected) {
            template.addAction(
                Action.Builder()
                    .setTitle("Ver painel")
                    .setOnClickListener { push(CarTelemetryScreen(carContext, repository)) }
                    .build()
            )
        } else if (!reconnecting && state.authenticated && state.setupComplete) {
            template.addAction(
                Action.Builder()
                    .setTitle("Reconectar")
                    .setOnClickListener {
                        // Setting the flag and invalidating first swaps the body text and hides
                        // this button, so repeated taps cannot start a second retry.
                        reconnecting = true
                        invalidate()
                        repository.reconnect { message ->
                            reconnecting = false
                            // A null result message falls back to a generic "started" text.
                            show(message ?: "Reconexão OBD iniciada.")
                            invalidate()
                        }
                    }
                    .build()
            )
        }
        // The phone shortcut is added in every state.
        template.addAction(phoneAction("Abrir no celular", "/connect"))
        return template.build()
    }
}
