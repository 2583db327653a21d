/*
 * Shows one alert as a message screen, looking it up by id in the current state on each render, so
 * an alert that has since cleared shows a fallback text instead.
 */
package br.com.lansalia.vaelon.car

import androidx.car.app.CarContext
import androidx.car.app.model.Action
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template

internal class CarAlertDetailScreen(
    carContext: CarContext,
    repository: CarExperienceRepository,
    private val alertId: String
) : VaelonCarScreen(carContext, repository) {
    override fun onGetTemplate(): Template {
        val alert = state().alerts.firstOrNull { it.id == alertId }
        // The body is the evidence prefix followed by the message, separated by a space.
        val body = alert?.let { "${it.evidence.detailPrefix()} ${it.message}" }
            ?: "Este alerta não está mais ativo."
        return MessageTemplate.Builder(body)
            .setTitle(alert?.title ?: "Alerta atualizado")
            .setHeaderAction(Action.BACK)
            .addAction(phoneAction("Ver detalhes", "/health"))
            .build()
    }
}
