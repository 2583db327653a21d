/*
 * Shows one maintenance record, found by id in the stored snapshot each time the template is
 * built, as a message with a back action and a phone action to the vehicle details route.
 */
package br.com.lansalia.vaelon.car

import androidx.car.app.CarContext
import androidx.car.app.model.Action
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template

internal class CarMaintenanceDetailScreen(
    carContext: CarContext,
    repository: CarExperienceRepository,
    private val maintenanceId: String,
) : VaelonCarScreen(carContext, repository) {

    override fun onGetTemplate(): Template {
        val maintenance = state().stored?.maintenance?.firstOrNull { it.id == maintenanceId }
        // A missing snapshot or a vanished id falls back to a fixed message and title.
        val message = maintenance?.let(::maintenanceDetail)
            ?: "Este registro não está mais no snapshot sincronizado."
        return MessageTemplate.Builder(message)
            .setTitle(maintenance?.title ?: "Manutenção atualizada")
            .setHeaderAction(Action.BACK)
            .addAction(phoneAction("Gerenciar no celular", "/vehicle/details"))
            .build()
    }
}
