/*
 * Lists the telemetry metrics as read-only rows, in TELEMETRY_ROWS order, cut to the count that
 * listLimit() returns. Each onGetTemplate call rebuilds the list from the current state(). The
 * title switches between live and latest readings on the connected flag.
 */
package br.com.lansalia.vaelon.car

import androidx.car.app.CarContext
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Template

class CarTelemetryScreen(
    carContext: CarContext,
    repository: CarExperienceRepository
) : VaelonCarScreen(carContext, repository, 2_000L) {
    override fun onGetTemplate(): Template {
        val state = state()
        val list = ItemList.Builder()
        TELEMETRY_ROWS.take(listLimit()).forEach { (key, label) ->
            list.addItem(metricRow(label, state.metrics[key]))
        }
        return ListTemplate.Builder()
            .setTitle(if (state.connected) "Painel ao vivo" else "Últimas leituras")
            .setHeaderAction(Action.BACK)
            .setSingleList(list.build())
            .build()
    }
}
