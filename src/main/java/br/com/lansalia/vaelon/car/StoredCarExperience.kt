/*
 * Rebuilds a car-side snapshot of account, vehicle, connection, telemetry, diagnostics, trips,
 * maintenance, notices and preferences from one JSON object. fromJson checks the schema version
 * first and then reads each section. Missing sections and fields get fixed defaults, and strings
 * are trimmed or cut to fixed lengths. Private parsers in the companion build each nested type.
 * The recent trips, maintenance and notices lists are each capped at MAX_ITEMS entries.
 */
package br.com.lansalia.vaelon.car

import org.json.JSONObject

data class StoredCarExperience(
  val syncedAt: String?,
  val authenticated: Boolean,
  val setupComplete: Boolean,
  val displayName: String?,
  val vehicleName: String?,
  val vehicleFingerprint: String?,
  val connectionMode: String,
  val connectionPhase: String,
  val connectionLabel: String,
  val telemetry: Map<String, CarMetric>,
  val diagnostics: CarDiagnostics?,
  val activeTrip: CarTrip?,
  val recentTrips: List<CarTrip>,
  val maintenance: List<CarMaintenance>,
  val notices: List<CarNotice>,
  val preferences: CarPreferences,
) {
  companion object {
    const val SCHEMA_VERSION = 1
    /**
     * Only these telemetry keys are read, and the resulting map follows this order; any other key
     * in the telemetry object is ignored.
     */
    private val TELEMETRY_KEYS = listOf(
      "speed",
      "rpm",
      "coolantTemperature",
      "engineLoad",
      "throttlePosition",
      "intakePressure",
      "batteryVoltage",
      "fuelLevel",
    )

    fun fromJson(json: JSONObject): StoredCarExperience {
      // A missing schemaVersion reads as -1, so unversioned JSON is rejected with
      // IllegalArgumentException instead of being parsed.
      if (json.optInt("schemaVersion", -1) != SCHEMA_VERSION) {
        throw IllegalArgumentException("Versão do snapshot automotivo incompatível.")
      }
      // Account, connection and preferences fall back to an empty object so their per-field
      // defaults still apply.
      val account = json.optJSONObject("account") ?: JSONObject()
      // Vehicle has no fallback, so vehicleName and vehicleFingerprint are null when the section
      // is absent.
      val vehicle = json.optJSONObject("vehicle")
      val connection = json.optJSONObject("connection") ?: JSONObject()
      val preferences = json.optJSONObject("preferences") ?: JSONObject()
      return StoredCarExperience(
        syncedAt = json.nullableString("syncedAt"),
        authenticated = account.optBoolean("authenticated", false),
        setupComplete = account.optBoolean("setupComplete", false),
        displayName = account.nullableString("displayName", 80),
        vehicleName = vehicle?.nullableString("name", 100),
        vehicleFingerprint = vehicle?.nullableString("fingerprint", 160),
        connectionMode = connection.optString("mode", "OFFLINE").trim().take(32),
        connectionPhase = connection.optString("phase", "idle").trim().take(32),
        connectionLabel = connection.optString("label", "Nenhum adaptador").trim().take(120),
        telemetry = parseTelemetry(json.optJSONObject("telemetry")),
        diagnostics = json.optJSONObject("diagnostics")?.let(::parseDiagnostics),
        activeTrip = json.optJSONObject("activeTrip")?.let { parseTrip(it, active = true) },
        recentTrips = json.optJSONArray("recentTrips").objects().take(MAX_ITEMS).map { parseTrip(it, false) },
        maintenance = json.optJSONArray("maintenance").objects().take(MAX_ITEMS).map(::parseMaintenance),
        notices = json.optJSONArray("notices").objects().take(MAX_ITEMS).map(::parseNotice),
        preferences =
          CarPreferences(
            voiceEnabled = preferences.optBoolean("voiceEnabled", true),
            fuelAlertThresholdPercent =
              preferences.optInt("fuelAlertThresholdPercent", 20).coerceIn(5, 50),
            breakRemindersEnabled = preferences.optBoolean("breakRemindersEnabled", true),
            engineReadyNoticeEnabled = preferences.optBoolean("engineReadyNoticeEnabled", true),
          ),
      )
    }

    /**
     * A listed key whose entry is not a JSON object is left out of the map entirely rather than
     * stored as an unavailable metric.
     */
    private fun parseTelemetry(root: JSONObject?): Map<String, CarMetric> {
      root ?: return emptyMap()
      return TELEMETRY_KEYS.mapNotNull { key ->
        val item = root.optJSONObject(key) ?: return@mapNotNull null
        val value = item.nullableDouble("value")
        // LIVE needs quality "valid" and a value. A value with any other quality, including the
        // default "unavailable", is HISTORICAL: quality "stale" with value 12.5 gives HISTORICAL.
        // No value gives UNAVAILABLE whatever the quality.
        val quality = item.optString("quality", "unavailable")
        key to
          CarMetric(
            value = value,
            unit = item.optString("unit", "").trim().take(16),
            sampledAt = item.nullableString("sampledAt", 64),
            evidence =
              if (quality == "valid" && value != null) CarEvidence.LIVE
              else if (value != null) CarEvidence.HISTORICAL else CarEvidence.UNAVAILABLE,
          )
      }.toMap()
    }

    private fun parseDiagnostics(root: JSONObject): CarDiagnostics {
      // Any status other than "live" or "historical", including an absent one, maps to
      // UNAVAILABLE; unlike notices, "inferred" is not matched here.
      val status = root.optString("evidenceStatus")
      return CarDiagnostics(
        capturedAt = root.nullableString("capturedAt", 64),
        milOn = root.nullableBoolean("milOn"),
        confirmedDtcCount = root.nullableDouble("confirmedDtcCount")?.toInt(),
        storedCodes = root.optJSONArray("storedCodes").diagnosticCodes(24),
        pendingCodes = root.optJSONArray("pendingCodes").diagnosticCodes(24),
        permanentCodes = root.optJSONArray("permanentCodes").diagnosticCodes(24),
        evidence =
          when (status) {
            "live" -> CarEvidence.LIVE
            "historical" -> CarEvidence.HISTORICAL
            else -> CarEvidence.UNAVAILABLE
          },
      )
    }

    /**
     * The active flag chooses the fallback id and headline. Every recent trip without an id gets
     * "trip", so several trips can share one id.
     */
    private fun parseTrip(root: JSONObject, active: Boolean): CarTrip =
      CarTrip(
        id = root.nullableString("id", 128) ?: if (active) "active" else "trip",
        headline =
          root.nullableString("headline", 120)
            ?: if (active) "Viagem em andamento" else "Viagem registrada",
        startedAt = root.nullableString("startedAt", 64),
        endedAt = root.nullableString("endedAt", 64),
        durationMinutes = root.nullableDouble("durationMinutes")?.coerceAtLeast(0.0) ?: 0.0,
        distanceKm = root.nullableDouble("distanceKm")?.coerceAtLeast(0.0) ?: 0.0,
        averageSpeedKmh = root.nullableDouble("averageSpeedKmh"),
        conclusions = root.optJSONArray("conclusions").strings(4, 240),
        active = active,
      )

    private fun parseMaintenance(root: JSONObject) =
      CarMaintenance(
        id = root.nullableString("id", 128) ?: "maintenance",
        title = root.nullableString("title", 120) ?: "Manutenção",
        status = root.optString("status", "completed").trim().take(32),
        serviceDate = root.nullableString("serviceDate", 64),
        nextServiceDate = root.nullableString("nextServiceDate", 64),
        nextServiceOdometerKm = root.nullableDouble("nextServiceOdometerKm"),
      )

    private fun parseNotice(root: JSONObject) =
      CarNotice(
        id = root.nullableString("id", 128) ?: "notice",
        title = root.nullableString("title", 120) ?: "Aviso do VÆLON",
        message =
          root.nullableString("message", 360) ?: "Abra o celular para consultar os detalhes.",
        severity = root.optString("severity", "info").trim().lowercase().take(16),
        occurredAt = root.nullableString("occurredAt", 64),
        evidence =
          when (root.optString("evidenceStatus")) {
            "live" -> CarEvidence.LIVE
            "historical" -> CarEvidence.HISTORICAL
            "inferred" -> CarEvidence.INFERRED
            else -> CarEvidence.UNAVAILABLE
          },
      )

    /**
     * The list sections take the first 12 objects before mapping, so entries past that are never
     * parsed.
     */
    private const val MAX_ITEMS = 12
  }
}
