/*
 * Renders the car pane for the voice assistant from the repository's voice snapshot. It shows a
 * status row carrying the snapshot message plus three example phrases, all cut to paneLimit(). A
 * toggle action appears only when a stop or start is possible. Clicking it calls
 * repository.toggleVoice(), shows the returned error or a confirmation, and invalidates the screen
 * so the template is rebuilt.
 */
package br.com.lansalia.vaelon.car

import androidx.car.app.CarContext
import androidx.car.app.model.Action
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template

class CarVoiceScreen(carContext: CarContext, repository: CarExperienceRepository) :
    VaelonCarScreen(carContext, repository) {
    override fun onGetTemplate(): Template {
        val state = repository.voiceState()

        val rows =
            listOf(
                Row
                    .Builder()
                    .setTitle(if (state.active) "Assistente ativo" else "Assistente inativo")
                    .addText(state.message)
                    .build(),
                Row
                    .Builder()
                    .setTitle("“Cortana, como está o carro?”")
                    .addText("Resumo seguro do estado disponível")
                    .build(),
                Row
                    .Builder()
                    .setTitle("“Cortana, há algum alerta?”")
                    .addText("Consulta os avisos sem tocar na tela")
                    .build(),
                Row
                    .Builder()
                    .setTitle("“Cortana, combustível”")
                    .addText("Informa o nível apenas quando a ECU responder")
                    .build(),
            )

        val pane =
            Pane
                .Builder()
                .apply {
                    rows.take(paneLimit()).forEach(::addRow)
                    // && binds tighter than ||, so this means active OR (available AND
                    // permissionReady AND backgroundReady). An inactive assistant missing any
                    // prerequisite gets no toggle, and the status row's message explains why.
                    if (state.active || state.available && state.permissionReady && state.backgroundReady) {
                        addAction(
                            Action
                                .Builder()
                                .setTitle(
                                    if (state.active) {
                                        "Desativar escuta"
                                    } else {
                                        "Ativar escuta"
                                    },
                                ).setOnClickListener {
                                    val result = repository.toggleVoice()
                                    // The confirmation uses the state captured when this template
                                    // was built. A screen built while inactive therefore shows
                                    // "Escuta ativada." when toggleVoice() returns null.
                                    show(result ?: if (state.active) "Escuta desativada." else "Escuta ativada.")
                                    // Without invalidate() the title and button label would keep
                                    // showing the pre-toggle state.
                                    invalidate()
                                }.build(),
                        )
                    }
                    addAction(phoneAction("Abrir assistente", "/assistant"))
                }.build()

        return PaneTemplate
            .Builder(pane)
            .setTitle("Assistente por voz")
            .setHeaderAction(Action.BACK)
            .build()
    }
}
