/*
 * Builds the car home grid from the repository's current state. Six tiles summarize health, live
 * metrics, diagnostics, alerts, the active trip and extra features, and a click on a tile pushes
 * its detail screen with the same context and repository. The host's grid limit trims the tiles
 * before they become the single list of a GridTemplate.
 */
package br.com.lansalia.vaelon.car

import androidx.car.app.CarContext
import androidx.car.app.model.Action
import androidx.car.app.model.GridItem
import androidx.car.app.model.GridTemplate
import androidx.car.app.model.ItemList
import androidx.car.app.model.Template

import br.com.lansalia.vaelon.R

internal class CarHomeScreen(
    carContext: CarContext,
    repository: CarExperienceRepository,
) : VaelonCarScreen(carContext, repository) {

    override fun onGetTemplate(): Template {
        val state = state()
        // Order matters here, because the trimming below keeps a prefix of this list plus its
        // final entry.
        val allItems = listOf(
            gridItem(state.healthTitle, state.healthSummary(), R.drawable.ic_car_health) {
                push(CarHealthScreen(carContext, repository))
            },
            gridItem(
                "Painel ao vivo",
                state.metricSummary(),
                R.drawable.ic_car_telemetry,
            ) { push(CarTelemetryScreen(carContext, repository)) },
            gridItem(
                "Diagnóstico",
                state.diagnosticSummary(),
                R.drawable.ic_car_diagnostics,
            ) { push(CarDiagnosticsScreen(carContext, repository)) },
            gridItem(
                "Alertas",
                if (state.alerts.isEmpty()) "Nenhum alerta ativo" else "${state.alerts.size} para consultar",
                R.drawable.ic_car_alerts,
            ) { push(CarAlertsScreen(carContext, repository)) },
            gridItem(
                "Viagem",
                state.activeTrip?.let(::formatTripHeadline) ?: "Nenhuma viagem ativa",
                R.drawable.ic_car_trip,
            ) { push(CarTripScreen(carContext, repository)) },
            gridItem("Mais", "Viagens, manutenção e voz", R.drawable.ic_car_history) {
                push(CarMoreScreen(carContext, repository))
            },
        )
        val limit = gridLimit()
        // When the host allows fewer items, the last entry ("Mais") stays visible.
        val items = if (limit >= allItems.size) {
            allItems
        } else if (limit == 1) {
            // With a limit of one, only the health tile is shown and "Mais" is dropped.
            allItems.take(1)
        } else {
            // For a limit of 4, take(3) keeps health, live panel and diagnostics and appends
            // "Mais", giving four tiles.
            allItems.take(limit - 1) + allItems.last()
        }
        return GridTemplate.Builder()
            .setTitle("VÆLON · ${state.vehicleName}")
            .setHeaderAction(Action.APP_ICON)
            .setSingleList(ItemList.Builder().apply { items.forEach(::addItem) }.build())
            .build()
    }

    /**
     * Builds one tile whose image is resolved through icon() as an icon type; the click listener
     * only invokes the given lambda.
     */
    private fun gridItem(
        title: String,
        text: String,
        image: Int,
        onClick: () -> Unit,
    ): GridItem = GridItem.Builder()
        .setTitle(title)
        .setText(text)
        .setImage(icon(image), GridItem.IMAGE_TYPE_ICON)
        .setOnClickListener { onClick() }
        .build()
}
