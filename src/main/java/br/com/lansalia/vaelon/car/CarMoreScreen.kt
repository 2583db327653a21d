/*
 * Builds the secondary menu with four navigation rows for connection, recent trips, maintenance
 * and voice assistant. Each row takes its summary from the current state or from the repository's
 * voice state, shows an icon and pushes its own screen on click. The rows are trimmed to the
 * host's list limit before they become a single ListTemplate.
 */
package br.com.lansalia.vaelon.car

import androidx.car.app.CarContext
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Template

import br.com.lansalia.vaelon.R

internal class CarMoreScreen(
    carContext: CarContext,
    repository: CarExperienceRepository,
) : VaelonCarScreen(carContext, repository) {

    override fun onGetTemplate(): Template {
        val state = state()
        val rows = listOf(
            navigationRow(
                "Conexão",
                state.connectionLabel,
                icon(R.drawable.ic_car_connection),
            ) { push(CarConnectionScreen(carContext, repository)) },
            navigationRow(
                "Viagens recentes",
                recentTripSummary(state),
                icon(R.drawable.ic_car_history),
            ) { push(CarRecentTripsScreen(carContext, repository)) },
            navigationRow(
                "Manutenção",
                maintenanceSummary(state),
                icon(R.drawable.ic_car_maintenance),
            ) { push(CarMaintenanceScreen(carContext, repository)) },
            navigationRow(
                "Assistente por voz",
                repository.voiceState().message,
                icon(R.drawable.ic_car_voice),
            ) { push(CarVoiceScreen(carContext, repository)) },
        )
        val list = ItemList.Builder()
        // A list limit below four drops rows from the end, so the voice row goes first and
        // maintenance next; a limit of 3 hides only the voice row.
        rows.take(listLimit()).forEach(list::addItem)
        return ListTemplate.Builder()
            .setTitle("Mais recursos")
            .setHeaderAction(Action.BACK)
            .setSingleList(list.build())
            .build()
    }
}
