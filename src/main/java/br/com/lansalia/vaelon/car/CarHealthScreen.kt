/*
 * Shows a car pane with a health summary row and engine, battery and fuel metric rows. The pane is
 * trimmed to the host's row limit, and its one action opens the live telemetry screen.
 */
package br.com.lansalia.vaelon.car

import androidx.car.app.CarContext
import androidx.car.app.model.Action
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template

class CarHealthScreen(
    carContext: CarContext,
    repository: CarExperienceRepository,
) : VaelonCarScreen(carContext, repository) {

    override fun onGetTemplate(): Template {
        val state = state()
        val rows = listOf(
            Row.Builder()
                .setTitle(state.healthTitle)
                .addText(state.healthMessage)
                .build(),
            metricRow("Motor", state.metrics["coolantTemperature"]),
            metricRow("Bateria", state.metrics["batteryVoltage"]),
            metricRow("Combustível", state.metrics["fuelLevel"]),
        )

        val pane = Pane.Builder().apply {
            // Rows past paneLimit() are dropped from the end, so the health summary row is the one
            // most likely to remain.
            rows.take(paneLimit()).forEach { addRow(it) }
            addAction(Action.Builder().setTitle("Painel ao vivo")
                .setOnClickListener { push(CarTelemetryScreen(carContext, repository)) }
                .build(),
            )
        }.build()

        return PaneTemplate.Builder(pane)
            .setTitle("Saúde do veículo")
            .setHeaderAction(Action.BACK)
            .build()
    }
}
