/*
 * Holds one trip's data for the trip screens and the distance and duration formatters.
 */
package br.com.lansalia.vaelon.car

data class CarTrip(
    val id: String,
    val headline: String,
    val startedAt: String?,
    val endedAt: String?,
    val durationMinutes: Double,
    val distanceKm: Double,
    val averageSpeedKmh: Double?,
    val conclusions: List<String>,
    val active: Boolean
)
