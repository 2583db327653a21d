/*
 * Car screen listing synced recent trips, where each row opens that trip's detail screen; a single
 * placeholder row appears when there are none.
 */
package br.com.lansalia.vaelon.car

import androidx.car.app.CarContext
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template

internal class CarRecentTripsScreen(
    carContext: CarContext,
    repository: CarExperienceRepository,
) : VaelonCarScreen(carContext, repository) {
    override fun onGetTemplate(): Template {
        // A missing stored snapshot and an empty trip list both lead to the placeholder row.
        val trips = state().stored?.recentTrips.orEmpty()
        val list = ItemList.Builder()
        if (trips.isEmpty()) {
            list.addItem(
                Row.Builder()
                    .setTitle("Nenhuma viagem sincronizada")
                    .addText("Abra Viagens no celular após uma captura para atualizar esta lista.")
                    .build(),
            )
        } else {
            // Only the first listLimit() trips are shown; each row pairs distance with duration
            // and pushes a detail screen keyed by the trip id.
            trips.take(listLimit()).forEach { trip ->
                list.addItem(
                    navigationRow(
                        title = trip.headline,
                        text = "${formatDistance(trip.distanceKm)} · ${formatDuration(trip.durationMinutes)}",
                    ) { push(CarTripDetailScreen(carContext, repository, trip.id)) },
                )
            }
        }
        // The BACK header action returns to the previous screen.
        return ListTemplate.Builder()
            .setTitle("Viagens recentes")
            .setHeaderAction(Action.BACK)
            .setSingleList(list.build())
            .build()
    }
}
