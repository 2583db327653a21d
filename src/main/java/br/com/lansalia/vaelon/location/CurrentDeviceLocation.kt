/*
 * Immutable snapshot of one location fix; altitude, heading and speed are null when the source
 * reported none.
 */
package br.com.lansalia.vaelon.location

data class CurrentDeviceLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double,
    val altitudeMeters: Double?,
    val headingDegrees: Double?,
    val speedKmh: Double?,
    val capturedAt: String,
    val provider: String
)
