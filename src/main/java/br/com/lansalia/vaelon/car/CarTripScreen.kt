/*
 * Builds the car-screen pane for the current trip from the shared state(). With no active trip it
 * shows one explanatory row whose text depends on whether the vehicle is connected. Otherwise it
 * shows up to four rows: headline with start time, duration, distance, and an optional average
 * speed. Rows are cut to paneLimit() before they are added. The pane always carries a phone action
 * to the trips route and a back header action.
 */
package br.com.lansalia.vaelon.car

import androidx.car.app.CarContext
import androidx.car.app.model.Action
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template

class CarTripScreen(carContext: CarContext, repository: CarExperienceRepository) :
    VaelonCarScreen(carContext, repository) {
    override fun onGetTemplate(): Template {
        val state = state()
        val active = state.activeTrip

        val rows =
            if (active == null) {
                listOf(
                    Row
                        .Builder()
                        .setTitle("Nenhuma viagem ativa")
                        .addText(
                            if (state.connected) {
                                "O veículo está conectado; a próxima captura aparecerá automaticamente."
                            } else {
                                "Conecte o OBDII pelo celular para iniciar uma captura confiável."
                            },
                        ).build(),
                )
            } else {
                buildList {
                    add(Row.Builder().setTitle(active.headline).addText(formatTimestamp(active.startedAt)).build())
                    add(
                        Row
                            .Builder()
                            .setTitle(formatDuration(active.durationMinutes))
                            .addText("Tempo de viagem")
                            .build(),
                    )
                    add(
                        Row
                            .Builder()
                            .setTitle(formatDistance(active.distanceKm))
                            .addText("Distância registrada")
                            .build(),
                    )
                    // The speed row is added only when averageSpeedKmh is non-null. toInt()
                    // truncates toward zero, so 52.9 is shown as "52 km/h".
                    active.averageSpeedKmh?.let { speed ->
                        add(
                            Row
                                .Builder()
                                .setTitle("${speed.toInt()} km/h")
                                .addText("Velocidade média")
                                .build(),
                        )
                    }
                }
            }

        val pane =
            Pane
                .Builder()
                .apply {
                    // take keeps the first paneLimit() rows in order. With a limit below four, the
                    // trailing speed row is dropped first, then distance. A limit of zero adds no
                    // rows, but the phone action is still added.
                    rows.take(paneLimit()).forEach(::addRow)
                    addAction(phoneAction("Abrir viagens", "/trips"))
                }.build()
        return PaneTemplate
            .Builder(pane)
            .setTitle("Viagem ativa")
            .setHeaderAction(Action.BACK)
            .build()
    }
}
