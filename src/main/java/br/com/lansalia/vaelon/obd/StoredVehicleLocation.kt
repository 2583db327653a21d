package br.com.lansalia.vaelon.obd

/**
 * altitudeMeters, headingDegrees and speedKmh are null when the stored column is NULL.
 */
internal data class StoredVehicleLocation(
  val capturedAt: String,
  val latitude: Double,
  val longitude: Double,
  val accuracyMeters: Double,
  val altitudeMeters: Double?,
  val headingDegrees: Double?,
  val speedKmh: Double?
)
