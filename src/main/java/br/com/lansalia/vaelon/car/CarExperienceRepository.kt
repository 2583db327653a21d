/*
 * Builds one CarExperienceState by merging three sources: the snapshot read from
 * CarExperienceStore, the latest OBD readings in the local telemetry database, and connection
 * facts from CarExperienceSignals. Each value's evidence is recomputed against the current
 * instant, so stored data marked live is downgraded once its window passes. A provisional state
 * with placeholder alerts and health goes through CarAlertEngine, and the results are copied in.
 * The reconnect, diagnostics and voice actions each call CarExperienceSignals.dataChanged so
 * observers call state() again.
 */
package br.com.lansalia.vaelon.car

import android.content.Context
import br.com.lansalia.vaelon.obd.ElmProtocol
import br.com.lansalia.vaelon.obd.ObdTelemetryDatabase
import java.io.Closeable
import java.time.Duration
import java.time.Instant

class CarExperienceRepository(context: Context) : Closeable {
    private val applicationContext = context.applicationContext
    private val store = CarExperienceStore(applicationContext)
    private val database = ObdTelemetryDatabase(applicationContext)
    private val obdClient = CarObdClient(applicationContext)
    private val voiceController = CarVoiceController(applicationContext)

    /**
     * Written from the readDiagnostics callback and read in state(); volatile makes the write
     * visible to the reading thread. When set, it replaces the stored diagnostics, and a failed
     * read never clears it.
     */
    @Volatile
    private var liveDiagnostics: CarDiagnostics? = null

    fun state(now: Instant = Instant.now()): CarExperienceState {
        val stored = store.read()
        val obdState = CarExperienceSignals.currentObdState()
        val connected = obdState?.connected ?: false
        val connectedAt = CarExperienceSignals.currentConnectionStartedAt()
        // Each metric falls back in order. First comes a valid database reading, then the stored
        // snapshot value, then an unavailable placeholder. For example, a 010C reading of 25000
        // fails the bounds check, so the stored rpm value is used instead.
        val telemetry = TELEMETRY_COMMANDS.mapValues { (key, command) ->
            nativeMetric(command, connected, now) ?: stored?.telemetry?.get(key)
                ?.normalizedForRuntime(connected, now) ?: unavailableMetric(key)
        }
        val diagnostics = (liveDiagnostics ?: stored?.diagnostics)?.normalizedForRuntime(connected, now)
        val activeTrip = stored?.let { experience ->
            experience.activeTrip?.normalizedForRuntime(
                experience.syncedAt,
                connected,
                connectedAt,
                now
            )
        }
        val notices = stored?.notices.orEmpty().map { it.normalizedForRuntime(connected, now) }
        // Check order matters: authentication beats setup, and setup beats connection status. A
        // null snapshot counts as unauthenticated through orFalse.
        val connectionLabel = when {
            !stored?.authenticated.orFalse() ->
                "Entre no VÆLON pelo celular"

            !stored?.setupComplete.orFalse() ->
                "Conclua a configuração no celular"

            connected ->
                obdState?.deviceName?.let { "$it · conectado" } ?: "OBDII · conectado"

            obdState?.phase == "recovering" ->
                "Reconectando ao OBDII"

            obdState?.phase == "connecting" ->
                "Conectando ao veículo"

            stored != null ->
                stored.connectionLabel ?: "Nenhum adaptador conectado"

            else -> "Nenhum adaptador conectado"
        }
        // Alerts and health start as placeholders because the alert engine needs the rest of the
        // state as input.
        val state = CarExperienceState(
            stored = stored,
            connected = connected,
            phase = obdState?.phase ?: if (connected) "connected" else "idle",
            connectionLabel = connectionLabel,
            deviceName = obdState?.deviceName,
            connectionError = obdState?.error,
            metrics = telemetry,
            diagnostics = diagnostics,
            activeTrip = activeTrip,
            notices = notices,
            alerts = emptyList(),
            healthTone = CarHealthTone.WAITING,
            healthTitle = "Aguardando veículo",
            healthMessage = "Conecte o OBDII para receber dados reais."
        )
        val alerts = CarAlertEngine.evaluate(state)
        val health = CarAlertEngine.health(state, alerts)
        // The final state differs from the provisional one only in the alert and health fields.
        return state.copy(
            alerts = alerts,
            healthTone = health.first,
            healthTitle = health.second,
            healthMessage = health.third
        )
    }

    fun reconnect(callback: (String?) -> Unit) {
        obdClient.reconnect { result ->
            CarExperienceSignals.dataChanged()
            callback(result)
        }
    }

    fun refreshDiagnostics(callback: (String?) -> Unit) {
        obdClient.readDiagnostics { diagnostics, message ->
            diagnostics?.let { liveDiagnostics = it }
            CarExperienceSignals.dataChanged()
            callback(message)
        }
    }

    fun voiceState(): CarVoiceState = voiceController.state()

    fun toggleVoice(): String? =
        voiceController.toggle().also { CarExperienceSignals.dataChanged() }

    override fun close() {
        // Only the database is closed here; the store, OBD client and voice controller are left
        // untouched.
        database.close()
    }

    private fun nativeMetric(
        command: String,
        connected: Boolean,
        now: Instant
    ): CarMetric? {
        // Any database exception is treated as "no reading", so state() falls back instead of
        // failing.
        val reading = runCatching { database.latestReading(command) }.getOrNull() ?: return null
        if (reading.frame.status != "ok") {
            return null
        }
        val simple = ElmProtocol.simpleMetric(command, reading.frame) ?: return null
        val sampledAt = parseInstant(reading.capturedAt)
        // The absolute difference lets timestamps up to 20 seconds in the future, for example from
        // clock skew, still count as live.
        val isLive = connected &&
            sampledAt != null &&
            Duration.between(sampledAt, now).abs() <= LIVE_READING_WINDOW
        val metric = CarMetric(
            value = simple.first.takeIf { it.isFinite() },
            unit = simple.second,
            sampledAt = reading.capturedAt,
            evidence = if (isLive) CarEvidence.LIVE else CarEvidence.HISTORICAL
        )
        // A reading outside its command's bounds is dropped entirely, not clamped.
        return metric.takeIf { it.value.withinBounds(command) }
    }

    private fun CarMetric.normalizedForRuntime(connected: Boolean, now: Instant): CarMetric =
        when {
            // A missing value always means unavailable, whatever evidence was stored.
            value == null ->
                copy(evidence = CarEvidence.UNAVAILABLE)

            else -> {
                val sampledAt = sampledAt?.let(::parseInstant)
                val isLive = connected &&
                    sampledAt != null &&
                    Duration.between(sampledAt, now).abs() <= LIVE_READING_WINDOW
                copy(evidence = if (isLive) CarEvidence.LIVE else CarEvidence.HISTORICAL)
            }
        }

    private fun CarDiagnostics.normalizedForRuntime(
        connected: Boolean,
        now: Instant
    ): CarDiagnostics {
        // Only LIVE diagnostics can be downgraded to HISTORICAL. Stored historical or unavailable
        // evidence is never promoted.
        if (evidence != CarEvidence.LIVE) {
            return this
        }
        val capturedAtValue = capturedAt?.let(::parseInstant)
        val isLive = connected &&
            capturedAtValue != null &&
            Duration.between(capturedAtValue, now).abs() <= LIVE_DIAGNOSTIC_WINDOW
        return copy(evidence = if (isLive) CarEvidence.LIVE else CarEvidence.HISTORICAL)
    }

    private fun CarNotice.normalizedForRuntime(connected: Boolean, now: Instant): CarNotice {
        if (evidence != CarEvidence.LIVE) {
            return this
        }
        val occurredAtValue = occurredAt?.let(::parseInstant)
        val isLive = connected &&
            occurredAtValue != null &&
            Duration.between(occurredAtValue, now).abs() <= LIVE_NOTICE_WINDOW
        return copy(evidence = if (isLive) CarEvidence.LIVE else CarEvidence.HISTORICAL)
    }

    // A trip stays active only if it was synced recently or during the current connection,
    // and its start lies within the allowed duration.
    private fun CarTrip.normalizedForRuntime(
        storedSyncedAt: String?,
        connected: Boolean,
        connectedAt: Instant?,
        now: Instant
    ): CarTrip? {
        // Without a parsable sync time the trip is discarded.
        val syncedAt = storedSyncedAt?.let(::parseInstant) ?: return null
        val recentlySynced = Duration.between(syncedAt, now).abs() <= ACTIVE_TRIP_SYNC_WINDOW
        // A sync earlier than two minutes before the current connection began belongs to an older
        // session. For example, with a connection at 10:00, a sync at 9:59 still counts, but one
        // at 9:57 does not.
        val sessionUnknown = !connected ||
            connectedAt == null ||
            syncedAt.isBefore(connectedAt.minus(ACTIVE_TRIP_CONNECTION_GRACE))
        if (!recentlySynced && sessionUnknown) {
            return null
        }
        // A trip without a parsable start is kept unchanged once the sync test passes.
        val start = startedAt?.let(::parseInstant) ?: return this
        val age = Duration.between(start, now)
        // A start in the future or more than 18 hours ago drops the trip.
        if (age.isNegative || age > MAX_ACTIVE_TRIP_DURATION) {
            return null
        }
        return if (connected) {
            // Duration only grows while connected. For example, a trip started 45 minutes ago with
            // 30 stored minutes shows 45.0.
            copy(durationMinutes = maxOf(durationMinutes, age.toSeconds() / 60.0))
        } else {
            this
        }
    }

    /**
     * The unit comes from DEFAULT_UNITS by metric name. An unknown key gets an empty unit.
     */
    private fun unavailableMetric(key: String): CarMetric =
        CarMetric(
            value = null,
            unit = DEFAULT_UNITS[key].orEmpty(),
            sampledAt = null,
            evidence = CarEvidence.UNAVAILABLE
        )

    private fun Double?.withinBounds(command: String): Boolean {
        val candidate = this ?: return false
        if (!candidate.isFinite()) {
            return false
        }
        // Commands without an entry in METRIC_BOUNDS accept any finite value.
        val bounds = METRIC_BOUNDS[command] ?: return true
        return candidate in bounds
    }

    private fun parseInstant(value: String): Instant? =
        runCatching { Instant.parse(value) }.getOrNull()

    companion object {
        // Windows differ by source. Readings stay live for 20 seconds, notices for 2 minutes and
        // diagnostics for 10 minutes.
        private val LIVE_READING_WINDOW: Duration = Duration.ofSeconds(20)
        private val LIVE_NOTICE_WINDOW: Duration = Duration.ofMinutes(2)
        private val LIVE_DIAGNOSTIC_WINDOW: Duration = Duration.ofMinutes(10)
        private val ACTIVE_TRIP_SYNC_WINDOW: Duration = Duration.ofMinutes(2)
        private val ACTIVE_TRIP_CONNECTION_GRACE: Duration = Duration.ofMinutes(2)
        private val MAX_ACTIVE_TRIP_DURATION: Duration = Duration.ofHours(18)
        // Insertion order is kept, and mapValues in state() preserves it, so metrics appear in
        // this order.
        private val TELEMETRY_COMMANDS: LinkedHashMap<String, String> = linkedMapOf(
            "speed" to "010D",
            "rpm" to "010C",
            "coolantTemperature" to "0105",
            "engineLoad" to "0104",
            "throttlePosition" to "0111",
            "intakePressure" to "010B",
            "batteryVoltage" to "0142",
            "fuelLevel" to "012F"
        )
        private val DEFAULT_UNITS = mapOf(
            "speed" to "km/h",
            "rpm" to "rpm",
            "coolantTemperature" to "°C",
            "engineLoad" to "%",
            "throttlePosition" to "%",
            "intakePressure" to "kPa",
            "batteryVoltage" to "V",
            "fuelLevel" to "%"
        )
        // Keyed by command code, not by metric name like DEFAULT_UNITS; both ends of each range
        // are inclusive.
        private val METRIC_BOUNDS = mapOf(
            "010D" to 0.0..400.0,
            "010C" to 0.0..20_000.0,
            "0105" to -50.0..220.0,
            "0104" to 0.0..100.0,
            "0111" to 0.0..100.0,
            "010B" to 0.0..1_000.0,
            "0142" to 0.0..80.0,
            "012F" to 0.0..100.0
        )
    }
}

/**
 * Null is treated as false.
 */
internal fun Boolean?.orFalse(): Boolean = this == true
