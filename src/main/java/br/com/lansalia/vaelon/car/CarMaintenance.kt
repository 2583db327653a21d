/*
 * Holds one synced maintenance record; its date and next-service fields may be null.
 */
package br.com.lansalia.vaelon.car

data class CarMaintenance(
    val id: String,
    val title: String,
    val status: String,
    val serviceDate: String?,
    val nextServiceDate: String?,
    val nextServiceOdometerKm: Double?,
)
