/*
 * Lists the synced maintenance records from the stored snapshot, capped at the host's list limit,
 * and each row opens the detail screen for that record's id. When there are no records, or no
 * stored snapshot at all, a single informational row takes the place of the list.
 */
package br.com.lansalia.vaelon.car

import androidx.car.app.CarContext
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template

internal class CarMaintenanceScreen(
    carContext: CarContext,
    repository: CarExperienceRepository,
) : VaelonCarScreen(carContext, repository) {

    override fun onGetTemplate(): Template {
        // orEmpty turns a missing snapshot or a null list into the empty case below.
        val maintenance = state().stored?.maintenance.orEmpty()
        val list = ItemList.Builder()
        if (maintenance.isEmpty()) {
            list.addItem(
                Row.Builder()
                    .setTitle("Nenhuma manutenção sincronizada")
                    .addText("Cadastre e edite serviços somente com o veículo parado, pelo celular.")
                    .build(),
            )
        } else {
            maintenance.take(listLimit()).forEach { item ->
                list.addItem(
                    navigationRow(item.title, maintenanceSubtitle(item)) {
                        // Passes only the id, so the detail screen reads the current snapshot
                        // again when it renders.
                        push(CarMaintenanceDetailScreen(carContext, repository, item.id))
                    },
                )
            }
        }
        return ListTemplate.Builder()
            .setTitle("Manutenção")
            .setHeaderAction(Action.BACK)
            .setSingleList(list.build())
            .build()
    }
}
