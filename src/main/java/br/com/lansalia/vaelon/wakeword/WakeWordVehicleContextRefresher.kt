/*
 * Rewrites a stored vehicle-context JSON so it reflects only telemetry that is still current.
 * refresh first copies the latest database reading for each mapped pid into its telemetry field
 * and sets or clears vehicleLocation, then closes the database. A second pass marks every field
 * without a fresh valid sample as unavailable and derives mode from whether any field stayed
 * fresh. Stale pid readings are removed and stale diagnostics flagged, all judged against the same
 * now instant.
 */
package br.com.lansalia.vaelon.wakeword

import android.content.Context
import br.com.lansalia.vaelon.obd.ElmProtocol
import br.com.lansalia.vaelon.obd.ObdTelemetryDatabase
import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Refreshes a stored vehicle context with the latest OBD2 readings and vehicle location from the
 * local telemetry database, keeping only samples that are still recent.
 */
class WakeWordVehicleContextRefresher(context: Context) {
    /**
     * The application context is used to open ObdTelemetryDatabase on each refresh call.
     */
    private val appContext = context.applicationContext

    /**
     * vehicleContextJson must hold a "telemetry" object with an object for every METRICS field, otherwise
     * getJSONObject throws. Returns the updated JSON as a string.
     */
    fun refresh(vehicleContextJson: String, ownerId: String, vehicleId: String?, now: Instant = Instant.now()): String {
        val root = JSONObject(vehicleContextJson)
        val telemetry = root.getJSONObject("telemetry")
        val database = ObdTelemetryDatabase(appContext)
        try {
            for ((pid, field) in METRICS) {
                // A missing reading, one older than 45 seconds or dated in the future, or a frame
                // simpleMetric cannot parse leaves the field as stored, for the second pass to
                // judge.
                val reading = database.latestReading(pid) ?: continue
                if (!reading.capturedAt.isFresh(now)) continue
                val parsed = ElmProtocol.simpleMetric(pid, reading.frame) ?: continue
                telemetry.getJSONObject(field)
                    .put("value", parsed.first)
                    .put("unit", parsed.second)
                    .put("quality", "valid")
                    .put("sampledAt", reading.capturedAt)
            }
            val location = if (vehicleId != null) database.latestLocation(ownerId, vehicleId) else null
            // Location needs a vehicleId. Without one, or when the fix is stale or imprecise,
            // vehicleLocation is set to JSON null rather than left as stored.
            if (location != null && wakeWordLocationIsUsable(location.capturedAt, location.accuracyMeters, now)) {
                root.put("vehicleLocation", JSONObject()
                    .put("latitude", location.latitude)
                    .put("longitude", location.longitude)
                    .put("accuracyMeters", location.accuracyMeters)
                    .put("altitudeMeters", location.altitudeMeters ?: JSONObject.NULL)
                    .put("headingDegrees", location.headingDegrees ?: JSONObject.NULL)
                    .put("speedKmh", location.speedKmh ?: JSONObject.NULL)
                    .put("capturedAt", location.capturedAt)
                    .put("source", "device-gps"))
            } else {
                root.put("vehicleLocation", JSONObject.NULL)
            }
        } finally {
            // Closed in finally so that a missing telemetry field, which makes getJSONObject
            // throw, does not leave the database open.
            database.close()
        }

        // Every metric without a fresh valid sample is marked unavailable; the session counts as
        // live only when at least one metric is fresh.
        var liveVehicleSession = false
        // Fields already marked valid in the input with a fresh sampledAt also count toward
        // LIVE_OBD, not only the fields written above. values.toSet() visits each field name once.
        for (metric in METRICS.values.toSet()) {
            val current = telemetry.getJSONObject(metric)
            val isFreshOutput = current.optString("quality") == "valid" &&
                current.optString("sampledAt").isFresh(now)
            if (isFreshOutput) {
                liveVehicleSession = true
            } else {
                // unit is left as it was; only value, quality and sampledAt change.
                current.put("value", JSONObject.NULL)
                    .put("quality", "unavailable")
                    .put("sampledAt", now.toString())
            }
        }
        root.put("mode", if (liveVehicleSession) "LIVE_OBD" else "OFFLINE")
        root.put("generatedAt", now.toString())
        // Stored alerts are dropped rather than repeated.
        root.put("activeAlerts", JSONArray())
        removeStalePidReadings(root.optJSONObject("pidReadings"), now)
        // Diagnostics older than the freshness window are kept but flagged as historical.
        markStaleDiagnosticsAsHistorical(root.optJSONObject("diagnostics"), now)
        return root.toString()
    }

    private fun markStaleDiagnosticsAsHistorical(diagnostics: JSONObject?, now: Instant) {
        if (diagnostics != null && !diagnostics.optString("capturedAt").isFresh(now)) {
            diagnostics.put("evidenceStatus", "historical")
        }
    }

    private fun removeStalePidReadings(readings: JSONObject?, now: Instant) {
        if (readings == null) return
        // Keys are copied to a list first so entries can be removed while looping. Entries that
        // are not objects, or that lack a parseable sampledAt, are removed too.
        for (key in readings.keys().asSequence().toList()) {
            val reading = readings.optJSONObject(key)
            if (!reading?.optString("sampledAt").isFresh(now)) readings.remove(key)
        }
    }

    private fun String?.isFresh(now: Instant): Boolean {
        // Null or unparseable timestamps count as stale. Example: a sample 30 s before now is
        // fresh, one 50 s before now is stale, and one 1 s after now has a negative age and is
        // stale.
        val sampledAt = runCatching { Instant.parse(this) }.getOrNull() ?: return false
        val age = Duration.between(sampledAt, now)
        return !age.isNegative && age <= MAX_TELEMETRY_AGE
    }

    companion object {
        private val MAX_TELEMETRY_AGE: Duration = Duration.ofSeconds(45)
        /**
         * Maps each pid key passed to latestReading and simpleMetric to a telemetry field name.
         * linkedMapOf keeps this order for the database lookups.
         */
        private val METRICS = linkedMapOf(
            "010D" to "speed",
            "010C" to "rpm",
            "0105" to "coolantTemperature",
            "0104" to "engineLoad",
            "0111" to "throttlePosition",
            "010B" to "intakePressure",
            "0142" to "batteryVoltage",
            "012F" to "fuelLevel"
        )
    }
}

/**
 * Accepts a location aged 0 to 2 minutes with finite accuracy from 0 to 1000 m. Example: 90 s old
 * at 25 m is usable, while 150 s old, 1200 m, or NaN accuracy is not.
 */
internal fun wakeWordLocationIsUsable(
    timestamp: String?,
    accuracyMeters: Double,
    now: Instant = Instant.now()
): Boolean {
    val capturedAt = runCatching { Instant.parse(timestamp) }.getOrNull() ?: return false
    val age = Duration.between(capturedAt, now)
    return age >= Duration.ZERO &&
        age <= Duration.ofMinutes(2L) &&
        accuracyMeters.isFinite() &&
        accuracyMeters >= 0 &&
        accuracyMeters <= 1000.0
}
