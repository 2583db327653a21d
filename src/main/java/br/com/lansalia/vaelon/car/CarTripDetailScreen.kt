/*
 * Shows one trip as a message with back and phone actions. On every onGetTemplate call the trip is
 * found again by tripId among the stored recent trips.
 */
package br.com.lansalia.vaelon.car

import androidx.car.app.CarContext
import androidx.car.app.model.Action
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template

class CarTripDetailScreen(
    carContext: CarContext,
    repository: CarExperienceRepository,
    private val tripId: String
) : VaelonCarScreen(carContext, repository) {
    override fun onGetTemplate(): Template {
        // When stored data is null or the trip has left the synced list, a notice is shown instead
        // of the detail.
        val trip = state().stored?.recentTrips?.firstOrNull { it.id == tripId }
        if (trip == null) {
            return MessageTemplate.Builder("A viagem não está mais no histórico sincronizado.")
                .setTitle("Viagem atualizada")
                .setHeaderAction(Action.BACK)
                .build()
        }

        // The text is built in order: distance and duration, then the truncated average speed if
        // known, then at most two conclusions. For example: "3,2 km em 12 min. Média de 16 km/h."
        val message = buildString {
            append("${formatDistance(trip.distanceKm)} em ${formatDuration(trip.durationMinutes)}.")
            trip.averageSpeedKmh?.let { append(" Média de ${it.toInt()} km/h.") }
            trip.conclusions.take(2).takeIf { it.isNotEmpty() }?.let {
                append(" ")
                append(it.joinToString(" "))
            }
        }

        return MessageTemplate.Builder(message)
            .setTitle(trip.headline)
            .setHeaderAction(Action.BACK)
            .addAction(phoneAction("Ver no celular", "/trips"))
            .build()
    }
}
