/*
 * Lists active alerts as tappable rows that open CarAlertDetailScreen by id, or shows a single
 * informational row when none are active.
 */
package br.com.lansalia.vaelon.car

import androidx.car.app.CarContext
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template

internal class CarAlertsScreen(
    carContext: CarContext,
    repository: CarExperienceRepository
) : VaelonCarScreen(carContext, repository) {
    override fun onGetTemplate(): Template {
        val state = state()
        val list = ItemList.Builder()
        // The empty-state row has no click handler; its text depends only on whether the adapter
        // is connected.
        if (state.alerts.isEmpty()) {
            list.addItem(
                Row.Builder()
                    .setTitle("Nenhum alerta ativo")
                    .addText(
                        if (state.connected) {
                            "As leituras disponíveis estão dentro das faixas monitoradas."
                        } else {
                            "Conecte o OBDII para avaliar o estado atual."
                        }
                    )
                    .build()
            )
        } else {
            // Alerts are capped by listLimit() in the order stored in state; each row passes only
            // the id, so the detail screen looks the alert up again when it renders.
            state.alerts.take(listLimit()).forEach { alert ->
                list.addItem(
                    navigationRow(
                        alert.title,
                        "${alert.severityLabel()} · ${alert.evidence.label()}"
                    ) { push(CarAlertDetailScreen(carContext, repository, alert.id)) }
                )
            }
        }
        return ListTemplate.Builder()
            .setTitle("Central de alertas")
            .setHeaderAction(Action.BACK)
            .setSingleList(list.build())
            .build()
    }
}
