/*
 * Drives an OBD-II session through a Bluetooth serial adapter, using either BLE or classic
 * transport, and remembers the chosen transport and profile in shared preferences. probe connects
 * with retries, identifies the adapter and sends its setup commands. It then either restores
 * capabilities from a saved profile after confirming the vehicle, or rediscovers them through
 * chained support-mask queries while recording every read-only exchange as evidence. The resulting
 * profile is kept in memory and in preferences, and it also configures polling. readPid,
 * readDiagnostics and pollOne therefore depend on a prior successful probe or a stored profile.
 * Readings are written to the telemetry database, and the progress and disconnected callbacks
 * report stage messages and link loss to the caller.
 */
package br.com.lansalia.vaelon.obd

import android.content.Context
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Both channel implementations exist for the engine's whole life, but every OBD exchange goes
 * through the single mutable channel. progress receives a stage key such as "gatt", "adapter",
 * "ecu", "vehicle", "telemetry" or "capabilities", plus a user-facing message.
 */
internal class VaelonObdEngine(
    context: Context,
    private val database: ObdTelemetryDatabase,
    private val progress: (String, String) -> Unit,
    private val disconnected: (String) -> Unit
) {
    private val appContext = context.applicationContext
    /**
     * Holds the last device address, transport, serialized profile and auto-reconnect flag.
     * clearLocalData wipes all of them together.
     */
    private val preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * The same disconnected callback is handed to both channels, so link loss is reported
     * whichever transport is active.
     */
    private val bleChannel = BleElmChannel(appContext, disconnected)

    private val classicChannel = ClassicElmChannel(appContext, disconnected)

    /**
     * Restores the transport from the last session. A missing or unrecognized value starts on BLE.
     */
    private var channel: ElmChannel =
        if (preferences.getString(KEY_DEVICE_TRANSPORT, TRANSPORT_BLE) == TRANSPORT_CLASSIC) {
            classicChannel
        } else {
            bleChannel
        }

    /**
     * pollCommands is the full rotation and priorityPollCommands the live-metric subset. Both are
     * rebuilt by configurePolling from the profile's supported mode 01 PIDs.
     */
    private var pollCommands: List<String> = emptyList()
    private var priorityPollCommands: List<String> = emptyList()
    private var pollIndex = 0
    private var priorityPollIndex = 0
    /**
     * Counts pollOne calls modulo 4_000 to decide when a prioritized poll falls back to the full
     * rotation.
     */
    private var pollCycle = 0
    /**
     * This must stay below the poll fields, because loadProfile calls configurePolling. Property
     * initializers run in declaration order, so fields declared later would reset their lists and
     * indices to empty after loading.
     */
    private var profile: JSObject? = loadProfile()

    val isSupported: Boolean
        get() = bleChannel.isSupported || classicChannel.isSupported

    val isConnected: Boolean
        get() = channel.isConnected

    val currentProfile: JSObject?
        get() = profile?.let { JSObject(it.toString()) }

    val lastDeviceAddress: String?
        get() = preferences.getString(KEY_DEVICE_ADDRESS, null)

    val shouldAutoReconnect: Boolean
        get() = preferences.getBoolean(KEY_AUTO_RECONNECT, false)

    val canReconnect: Boolean
        get() = lastDeviceAddress != null && profile != null

    /**
     * Rebuilds a probe-shaped result for a session that is already open. vin is always null and
     * initialResponses is always empty, because neither is kept after probe returns.
     */
    fun connectedSessionSnapshot(): JSObject? {
        val currentProfile = currentProfile ?: return null
        if (!isConnected) return null

        return JSObject().apply {
            // Prefers the name saved in the profile and uses the live channel name only when that
            // key is missing.
            put("deviceName", currentProfile.optString("deviceName", channel.deviceName()))
            put("vin", JSONObject.NULL)
            put("profile", currentProfile)
            put("initialResponses", JSArray())
        }
    }

    /**
     * Connects and lists the transport's services without sending OBD commands. On success the
     * channel stays open. On any failure it is closed before the error is rethrown, so a retry
     * starts from a clean link.
     */
    fun inspect(address: String, transport: String): JSObject {
        selectChannel(transport)
        try {
            progress(
                "gatt",
                if (channel.transport == TRANSPORT_CLASSIC) {
                    "Conectando ao canal serial do adaptador pareado sem enviar comandos OBD."
                } else {
                    "Conectando para inventariar serviços BLE sem enviar comandos OBD."
                }
            )
            connectChannel(address)
            val inventory = channel.inventory()
            return JSObject().apply {
                put("deviceName", channel.deviceName())
                // permittedServiceUuids is always empty and inspectionError always null here,
                // because failures are thrown rather than reported in the result.
                put("permittedServiceUuids", JSArray())
                put("gattServices", inventory)
                put("candidateChannelCount", channel.candidateCount())
                put("bluetoothTransport", channel.transport)
                put("inspectionError", JSONObject.NULL)
                put("inspectedAt", Instant.now().toString())
            }
        } catch (error: Throwable) {
            channel.close()
            throw error
        }
    }

    /**
     * Wraps probeInternal so that any failure, including a setup refusal or an empty telemetry
     * check, closes the channel before the error reaches the caller.
     */
    fun probe(
        address: String,
        installationId: String,
        browserDeviceKey: String,
        knownProfile: JSONObject?,
        fastReconnect: Boolean,
        transport: String
    ): JSObject {
        try {
            return probeInternal(
                address,
                installationId,
                browserDeviceKey,
                knownProfile,
                fastReconnect,
                transport
            )
        } catch (error: Throwable) {
            channel.close()
            throw error
        }
    }

    /**
     * Runs the full validation sequence: connect, select the working channel, set up the adapter,
     * optionally verify a saved vehicle, discover or restore capabilities, read initial telemetry
     * and capture read-only evidence. It then builds, stores and returns the profile. Commands
     * must run in this order, because later steps depend on earlier results; for example, the mode
     * 05 list needs the mode 01 frames and the adapter protocol text.
     */
    private fun probeInternal(
        address: String,
        installationId: String,
        browserDeviceKey: String,
        knownProfile: JSONObject?,
        fastReconnect: Boolean,
        transport: String
    ): JSObject {
        val startedNanos = System.nanoTime()
        val startedAt = Instant.now().toString()
        val readOnlyRecords = JSArray()
        selectChannel(transport)
        // An explicit knownProfile is copied and used as given. Without one, the stored profile is
        // used only when the address matches the last device address, ignoring case.
        val publicKnown = knownProfile
            ?.let { JSObject(it.toString()) }
            ?: profile?.takeIf { address.equals(lastDeviceAddress, true) }
        // A profile saved under a different transport is dropped. The `!= false` test keeps
        // profiles that record no transport at all, because a null comparison result passes.
        val known = publicKnown?.takeIf {
            optStringOrNull(it, "bluetoothTransport")
                ?.equals(channel.transport, true) != false
        }
        progress(
            "gatt",
            if (channel.transport == TRANSPORT_CLASSIC) {
                "Abrindo o canal serial Bluetooth do adaptador pareado."
            } else {
                "Enumerando serviços e características BLE no Android."
            }
        )
        connectChannel(address)
        val gattServices = channel.inventory()
        // The saved service and characteristic UUIDs are only hints for the channel. The returned
        // identification frame's text becomes adapterIdentity, which also feeds deviceFingerprint.
        val identification = channel.selectWorkingChannel(
            knownServiceUuid = known?.let { optStringOrNull(it, "serviceUuid") },
            knownWriteUuid = known?.let { optStringOrNull(it, "writeCharacteristicUuid") },
            knownNotifyUuid = known?.let { optStringOrNull(it, "notifyCharacteristicUuid") }
        ) { message -> progress("gatt", message) }
        val adapterIdentity = ElmProtocol.responseText(identification)
        progress("adapter", "Adaptador identificado: $adapterIdentity.")

        // Only an "error" status aborts probing. Other statuses, such as no reply data, are
        // accepted, so an adapter that ignores a setting still continues.
        listOf("ATE0", "ATL0", "ATS0", "ATH0", "ATAT2", "ATSP0").forEach { command ->
            if (channel.exchange(command).status == "error") {
                throw IllegalStateException("O adaptador recusou a configuração segura $command.")
            }
        }
        progress("ecu", "Identificando protocolo e tensão sem alterar parâmetros da ECU.")

        // Blank replies become null, so they are stored as JSON null and count as empty strings in
        // the hashes below.
        val adapterProtocol = ElmProtocol.responseText(channel.exchange("ATDP")).ifBlank { null }
        val adapterProtocolNumber = ElmProtocol.responseText(channel.exchange("ATDPN"))
            .ifBlank { null }
        val adapterVoltage = ElmProtocol.parseVoltage(
            ElmProtocol.responseText(channel.exchange("ATRV"))
        )
        val knownPids = known?.let { stringList(it, "supportedMode01Pids") }.orEmpty()
        // A fast reconnect needs all four conditions. Without saved mode 01 PIDs or a saved
        // snapshot, the restored profile would have nothing to poll or show, so full discovery
        // runs instead.
        val fastReconnectProfile = fastReconnect &&
            known != null &&
            knownPids.isNotEmpty() &&
            known.optJSONObject("readOnlySnapshot") != null
        if (fastReconnectProfile) {
            progress("vehicle", "Confirmando que o perfil salvo pertence a este veículo.")
        }
        // Because of the `&&`, verifyKnownVehicle and its extra ECU traffic run only on the
        // fast-reconnect path. If verification fails, trustedKnownProfile is false and every
        // branch below rediscovers from the ECU.
        val trustedKnownProfile = fastReconnectProfile &&
            verifyKnownVehicle(known, adapterProtocolNumber)
        if (fastReconnectProfile && !trustedKnownProfile) {
            progress(
                "vehicle",
                "O veículo não confirmou o perfil salvo; refazendo a descoberta somente leitura."
            )
        }
        progress(
            "vehicle",
            if (trustedKnownProfile) {
                "Restaurando a identidade segura do veículo."
            } else {
                "Consultando primeiro a identificação VIN em modo 09."
            }
        )

        // Mode 09 is discovered before mode 01, so the VIN query happens first. Discovery results
        // also go into readOnlyRecords as evidence.
        val mode09Pids = if (trustedKnownProfile) {
            stringList(known, "supportedMode09Pids")
        } else {
            discoverCapabilities(
                ElmProtocol.mode09CapabilityCommands,
                required = false,
                readOnlyRecords = readOnlyRecords
            )
        }
        // On the trusted path the saved mode 09 probes are reused and the VIN stays null. No VIN
        // is read during a fast reconnect, so identity relies on the saved fingerprint further
        // down.
        val mode09Result = if (trustedKnownProfile) {
            arrayCopy(known, "mode09Probes") to null
        } else {
            probeMode09Identifiers(mode09Pids, readOnlyRecords)
        }

        val mode01Pids = if (trustedKnownProfile) {
            stringList(known, "supportedMode01Pids")
        } else {
            // Mode 01 is the only required discovery. A missing or unreadable first mask throws
            // and ends the probe, while modes 02 and 06 just return whatever was found.
            discoverCapabilities(
                ElmProtocol.mode01CapabilityCommands,
                required = true,
                readOnlyRecords = readOnlyRecords
            )
        }
        val mode02Pids = if (trustedKnownProfile) {
            stringList(known, "supportedMode02Pids")
        } else {
            discoverCapabilities(
                ElmProtocol.mode02CapabilityCommands,
                required = false,
                readOnlyRecords = readOnlyRecords
            )
        }
        val mode06Ids = if (trustedKnownProfile) {
            stringList(known, "supportedMode06MonitorIds")
        } else {
            discoverCapabilities(
                ElmProtocol.mode06CapabilityCommands,
                required = false,
                readOnlyRecords = readOnlyRecords
            )
        }
        // Only PIDs that ElmProtocol can decode are eligible for polling and for the trusted-path
        // initial reads.
        val decodablePids = mode01Pids.filter { it in ElmProtocol.decodableMode01Commands }
        progress(
            "telemetry",
            if (trustedKnownProfile) {
                "Confirmando o canal com telemetria prioritária."
            } else {
                "Inventariando ${mode01Pids.size} PIDs anunciados pela ECU."
            }
        )
        val candidatePids = listOf("010C", "010D", "0105", "0142")
            .filter { it in decodablePids }
        // The trusted path reads only a few PIDs to confirm the link. It uses the four candidates
        // present, otherwise the first decodable PID, otherwise the first supported non-mask PID.
        // Full discovery instead reads every supported data PID once, recording each exchange as
        // evidence.
        val initialPids = if (trustedKnownProfile) {
            candidatePids.ifEmpty { decodablePids.take(1) }.ifEmpty {
                capabilityDataCommands(
                    mode01Pids,
                    ElmProtocol.mode01CapabilityCommands
                ).take(1)
            }
        } else {
            capabilityDataCommands(mode01Pids, ElmProtocol.mode01CapabilityCommands)
        }
        val initialResponses = JSArray()
        val mode01FramesByCommand = mutableMapOf<String, ElmFrame>()
        // Each read's failure is swallowed individually. A frame is kept only when its payload
        // contains 41 followed by the requested PID, so a reply for a different PID is not
        // counted.
        initialPids.forEach { command ->
            val frame = runCatching {
                if (trustedKnownProfile) {
                    readRawPid(command, persist = false)
                } else {
                    captureReadOnly(command, readOnlyRecords)
                }
            }.getOrNull()
            if (frame != null && hasExpectedMode01(frame, command)) {
                mode01FramesByCommand[command] = frame
                initialResponses.put(frame.toJson(command))
            }
        }
        // At least one valid mode 01 reply is required. Otherwise the adapter answered but the
        // vehicle link is not trusted, and probe closes the channel.
        if (initialResponses.length() <= 0) {
            throw IllegalStateException(
                "A ECU respondeu, mas nenhuma telemetria válida foi recebida."
            )
        }

        val supportedMode05Tests = if (trustedKnownProfile) {
            stringList(known, "supportedMode05Tests")
        } else {
            // Freeze-frame reads append "00" to each supported mode 02 PID that is not a mask
            // command. For example, "020C" becomes "020C00". These reads only add evidence
            // records, and their failures are ignored.
            val supportedMode02Pids = capabilityDataCommands(
                supported = mode02Pids,
                maskCommands = ElmProtocol.mode02CapabilityCommands
            )
            captureCommandList(
                supportedMode02Pids.map { it + "00" },
                readOnlyRecords,
                "Lendo freeze frame"
            )
            val supportedMode06MonitorIds = capabilityDataCommands(
                supported = mode06Ids,
                maskCommands = ElmProtocol.mode06CapabilityCommands
            )
            // When no mode 06 monitor IDs were found, a bare "06" request is still sent once so
            // the mode appears in the evidence.
            captureCommandList(
                supportedMode06MonitorIds.ifEmpty { listOf("06") },
                readOnlyRecords,
                "Lendo monitor de bordo"
            )
            captureCommandList(
                buildMode05Commands(adapterProtocol, mode01FramesByCommand),
                readOnlyRecords,
                "Lendo teste de oxigênio"
            )
            // Supported mode 05 tests are not parsed from replies here. They are the commands
            // whose evidence record in mode 05 ended with status "supported".
            val recordObjects = (0 until readOnlyRecords.length())
                .mapNotNull { index -> readOnlyRecords.optJSONObject(index) }
            recordObjects
                .filter { record ->
                    record.optString("mode") == "05" &&
                        record.optString("status") == "supported"
                }
                .map { record -> record.optString("command") }
        }
        // Full discovery lists the aggregated modes 02, 05 and 06 first, followed by the DTC modes
        // 03, 07 and 0A. probeReadOnlyFeatures still runs before the aggregation, so its records
        // are also in the evidence.
        val featureProbes: JSArray
        if (trustedKnownProfile) {
            featureProbes = arrayCopy(known, "featureProbes")
        } else {
            val singlePidFeatures = probeReadOnlyFeatures(readOnlyRecords)
            featureProbes = JSArray()
            featureProbes.put(aggregateModeProbe("02", readOnlyRecords))
            featureProbes.put(aggregateModeProbe("05", readOnlyRecords))
            featureProbes.put(aggregateModeProbe("06", readOnlyRecords))
            (0 until singlePidFeatures.length()).forEach { index ->
                featureProbes.put(singlePidFeatures.get(index))
            }
        }

        val readOnlySnapshot = if (trustedKnownProfile) {
            known.optJSONObject("readOnlySnapshot")
        } else {
            buildReadOnlySnapshot(readOnlyRecords, startedAt)
        }
        val validatedAt = Instant.now().toString()
        // The channel must expose all three identifiers after selectWorkingChannel. A missing one
        // aborts the probe even though telemetry already succeeded.
        val serviceUuid = channel.serviceUuid
            ?: throw IllegalStateException("Canal Bluetooth validado ausente.")
        val writeUuid = channel.writeUuid
            ?: throw IllegalStateException("Canal de escrita ausente.")
        val notifyUuid = channel.notifyUuid
            ?: throw IllegalStateException("Canal de resposta ausente.")
        // SHA-256 of the fields joined with "|". Any change in adapter identity, protocol text,
        // transport or channel identifiers produces a different device fingerprint.
        val deviceFingerprint = sha256(
            listOf(
                browserDeviceKey,
                channel.transport,
                adapterIdentity,
                adapterProtocol.orEmpty(),
                serviceUuid,
                writeUuid,
                notifyUuid
            ).joinToString("|")
        )
        val vin = mode09Result.second
        // Describes the vehicle by protocol number and sorted PID lists. Two vehicles with
        // identical capabilities therefore share this signature.
        val capabilitySignature = sha256(
            listOf(
                "capabilities",
                adapterProtocolNumber.orEmpty(),
                mode01Pids.joinToString(","),
                mode09Pids.joinToString(",")
            ).joinToString("|")
        )
        // A VIN, when read, gives the hash of "vin|" plus the VIN. Otherwise the capability
        // signature stands in as the vehicle fingerprint.
        val vehicleFingerprint = vin?.let { sha256("vin|$it") }
            ?: capabilitySignature
        // Computed whenever a known profile exists. It decides the match only when a VIN is not
        // available on both sides.
        val sameCapabilities = known != null && ObdConnectionResilience.matchesCapabilityProfile(
            knownProtocolNumber = optStringOrNull(known, "adapterProtocolNumber"),
            knownMode01Pids = stringList(known, "supportedMode01Pids"),
            knownMode09Pids = stringList(known, "supportedMode09Pids"),
            currentProtocolNumber = adapterProtocolNumber,
            currentMode01Pids = mode01Pids,
            currentMode09Pids = mode09Pids
        )
        // A VIN read on both sides decides alone; otherwise the capability profile must match.
        val matchesKnownVehicle = known != null && (
            trustedKnownProfile ||
                if (vin != null && known.optBoolean("vinAvailable", false)) {
                    optStringOrNull(known, "vehicleFingerprint") == vehicleFingerprint
                } else {
                    sameCapabilities
                }
            )
        // A known profile that does not match is ignored entirely, so its id, firstSeenAt and
        // syncStatus are not carried over to a different vehicle.
        val effectiveKnown = known?.takeIf { matchesKnownVehicle }
        // `==` binds tighter than `||`, so this is true when a VIN was read now or when the
        // matched profile recorded one.
        val vinAvailable = vin != null || effectiveKnown
            ?.optBoolean("vinAvailable", false) == true
        // When no VIN was read this time, as on a fast reconnect, but the matched profile had one,
        // the old VIN-based fingerprint is kept. This stops identity from flipping to the
        // capability signature.
        val effectiveVehicleFingerprint =
            if (vin == null && effectiveKnown != null && effectiveKnown.optBoolean("vinAvailable", false)) {
                effectiveKnown.getString("vehicleFingerprint")
            } else {
                vehicleFingerprint
            }
        // A saved identity source takes precedence for a matched profile. Only when it is absent
        // is the source inferred from that profile's vinAvailable flag.
        val identitySource = when {
            vin != null -> "vin-hash"
            effectiveKnown != null -> optStringOrNull(effectiveKnown, "vehicleIdentitySource")
                ?: if (effectiveKnown.optBoolean("vinAvailable", false)) {
                    "vin-hash"
                } else {
                    "capability-signature"
                }
            else -> "capability-signature"
        }

        // True only when all three saved identifiers match the current ones, ignoring case. With
        // no matched profile it is false.
        val reusedGattChannel = effectiveKnown?.let {
            optStringOrNull(it, "serviceUuid").equals(serviceUuid, true) &&
                optStringOrNull(it, "writeCharacteristicUuid").equals(writeUuid, true) &&
                optStringOrNull(it, "notifyCharacteristicUuid").equals(notifyUuid, true)
        } == true
        val publicProfile = JSObject().apply {
            // A matched profile keeps its id. Otherwise a fresh random UUID starts a new identity.
            put("id", effectiveKnown?.let { optStringOrNull(it, "id") } ?: UUID.randomUUID().toString())
            put("installationId", installationId)
            put("browserDeviceKey", browserDeviceKey)
            put("deviceFingerprint", deviceFingerprint)
            put("vehicleFingerprint", effectiveVehicleFingerprint)
            put("vehicleIdentitySource", identitySource)
            put("vinAvailable", vinAvailable)
            put("deviceName", channel.deviceName())
            put("bluetoothTransport", channel.transport)
            put("adapterIdentity", adapterIdentity.ifBlank { JSONObject.NULL })
            put("adapterProtocol", adapterProtocol ?: JSONObject.NULL)
            put("adapterProtocolNumber", adapterProtocolNumber ?: JSONObject.NULL)
            put("adapterVoltageV", adapterVoltage ?: JSONObject.NULL)
            put("serviceUuid", serviceUuid)
            put("writeCharacteristicUuid", writeUuid)
            put("notifyCharacteristicUuid", notifyUuid)
            put("gattServices", gattServices)
            put("supportedMode01Pids", JSArray(mode01Pids))
            put("decodedMode01Pids", JSArray(decodablePids))
            put("supportedMode02Pids", JSArray(mode02Pids))
            put("supportedMode05Tests", JSArray(supportedMode05Tests))
            put("supportedMode06MonitorIds", JSArray(mode06Ids))
            put("supportedMode09Pids", JSArray(mode09Pids))
            put("mode09Probes", mode09Result.first)
            put("featureProbes", featureProbes)
            put("readOnlySnapshot", readOnlySnapshot ?: JSONObject.NULL)
            // firstSeenAt survives reconnections of the same vehicle, while lastSeenAt is always
            // the time of this validation.
            put("firstSeenAt", effectiveKnown?.let { optStringOrNull(it, "firstSeenAt") } ?: validatedAt)
            put("lastSeenAt", validatedAt)
            put(
                "probeDurationMs",
                (System.nanoTime() - startedNanos) / 1_000_000L
            )
            put("reusedGattChannel", reusedGattChannel)
            put("syncStatus", effectiveKnown?.let { optStringOrNull(it, "syncStatus") } ?: "local")
        }

        // The profile is set and polling configured before saving, so pollOne works right after
        // probe returns. Saving also turns auto-reconnect on.
        profile = publicProfile
        configurePolling(publicProfile)
        preferences.edit()
            .putString(KEY_DEVICE_ADDRESS, address)
            .putString(KEY_DEVICE_TRANSPORT, channel.transport)
            .putString(KEY_PROFILE, publicProfile.toString())
            .putBoolean(KEY_AUTO_RECONNECT, true)
            .apply()

        return JSObject().apply {
            put("deviceName", channel.deviceName())
            put("vin", vin ?: JSONObject.NULL)
            put("profile", publicProfile)
            put("initialResponses", initialResponses)
        }
    }

    /**
     * Reruns probe against the remembered address with fastReconnect enabled. It needs a stored
     * profile that still carries installationId and browserDeviceKey, since both feed the new
     * profile and deviceFingerprint.
     */
    fun reconnect(): JSObject {
        val address = lastDeviceAddress
            ?: throw IllegalStateException("Nenhum adaptador foi pareado neste aparelho.")
        // Reloads from preferences when the in-memory profile was cleared, for example after an
        // unparseable value was left unset at startup.
        val currentProfile = profile
            ?: loadProfile()
            ?: throw IllegalStateException("O perfil OBD local não foi encontrado.")
        val installationId = currentProfile.optString("installationId")
        if (installationId.isBlank()) {
            throw IllegalStateException("O identificador local do aparelho não foi preservado.")
        }
        val browserDeviceKey = currentProfile.optString("browserDeviceKey")
        if (browserDeviceKey.isBlank()) {
            throw IllegalStateException("A identidade segura do adaptador não foi preservada.")
        }
        return probe(
            address = address,
            installationId = installationId,
            browserDeviceKey = browserDeviceKey,
            knownProfile = currentProfile,
            fastReconnect = true,
            transport = preferences.getString(KEY_DEVICE_TRANSPORT, TRANSPORT_BLE)
                ?: TRANSPORT_BLE
        )
    }

    /**
     * Only PIDs the validated profile lists as supported may be read. The command is normalized
     * first, so spacing or case in the input does not cause a false rejection.
     */
    fun readPid(commandValue: String): JSObject {
        val command = ElmProtocol.normalizeCommand(commandValue)
        val currentProfile = profile
            ?: throw IllegalStateException("Perfil OBD ainda não validado.")
        if (command !in stringList(currentProfile, "supportedMode01Pids")) {
            throw IllegalStateException("A ECU não anunciou suporte para $command.")
        }
        val capturedAt = Instant.now().toString()
        // readRawPid throws on a non-ok status or a mismatched reply, so nothing is inserted for a
        // bad read. The database id is returned with the JSON.
        val frame = readRawPid(command, persist = false)
        val id = database.insert(command, frame, capturedAt)
        return frame.toJson(command, capturedAt, id)
    }

    /**
     * Each field is filled independently. An unavailable or failing query yields null instead of
     * failing the whole diagnostics read.
     */
    fun readDiagnostics(): JSObject {
        val currentProfile = profile
            ?: throw IllegalStateException("Perfil OBD ainda não validado.")
        val supportedMode01Pids = stringList(currentProfile, "supportedMode01Pids")
        val probes = currentProfile.optJSONArray("featureProbes") ?: JSONArray()

        // A DTC mode counts as available when its saved feature probe was "supported" or "empty".
        // An empty reply still means the mode answered.
        fun availableProbe(command: String): Boolean {
            for (index in 0 until probes.length()) {
                val probe = probes.optJSONObject(index) ?: continue
                if (probe.optString("command") == command &&
                    probe.optString("status") in setOf("supported", "empty")
                ) {
                    return true
                }
            }
            return false
        }

        fun response(command: String): JSObject? {
            if (!availableProbe(command)) return null
            // exchangeAndPersist stores any frame, including ones with error statuses, so stored
            // diagnostics can contain unsuccessful replies.
            return runCatching { exchangeAndPersist(command) }.getOrNull()
        }

        return JSObject().apply {
            putNullable("stored", response("03"))
            putNullable("pending", response("07"))
            putNullable("permanent", response("0A"))
            putNullable(
                "sinceClear",
                if ("0101" in supportedMode01Pids) {
                    runCatching { exchangeAndPersist("0101") }.getOrNull()
                } else {
                    null
                }
            )
            putNullable(
                "currentCycle",
                if ("0141" in supportedMode01Pids) {
                    runCatching { exchangeAndPersist("0141") }.getOrNull()
                } else {
                    null
                }
            )
        }
    }

    /**
     * Reads one PID per call and stores it with source "native-poll" and the background flag. It
     * returns null when disconnected or when no PIDs are configured, and it throws when the reply
     * is invalid.
     */
    fun pollOne(
        background: Boolean,
        prioritizeLiveMetrics: Boolean = false
    ): ObdPollResult? {
        if (!isConnected || pollCommands.isEmpty()) return null
        // Every fourth cycle falls back to the full rotation so slower PIDs still get read.
        val command = if (prioritizeLiveMetrics && priorityPollCommands.isNotEmpty() && pollCycle % 4 != 3) {
            val next = priorityPollCommands[priorityPollIndex % priorityPollCommands.size]
            priorityPollIndex = (priorityPollIndex + 1) % priorityPollCommands.size
            next
        } else {
            val fallback = pollCommands[pollIndex % pollCommands.size]
            pollIndex = (pollIndex + 1) % pollCommands.size
            fallback
        }
        // 4_000 is a multiple of 4, so wrapping keeps the four-cycle pattern intact.
        pollCycle = (pollCycle + 1) % 4_000
        val capturedAt = Instant.now().toString()
        // Both the index and pollCycle have already advanced, so after an invalid reply throws,
        // the next call moves on to a different PID.
        val frame = readRawPid(command, persist = false)
        val id = database.insert(command, frame, capturedAt, "native-poll", background)
        // The metric pair may be null for a command ElmProtocol does not simplify. Then both value
        // fields of the result are null.
        val metric = ElmProtocol.simpleMetric(command, frame)
        return ObdPollResult(id, command, capturedAt, metric?.first, metric?.second)
    }

    fun drainReadings(afterId: Long, limit: Int): JSObject =
        database.drain(afterId, limit)

    /**
     * Closes only the active channel. Auto-reconnect is turned off only on request, and the
     * address and profile remain stored.
     */
    fun disconnect(forgetAutoReconnect: Boolean) {
        channel.close()
        if (forgetAutoReconnect) {
            preferences.edit().putBoolean(KEY_AUTO_RECONNECT, false).apply()
        }
    }

    /**
     * Closes the link without touching preferences, so reconnect can still use the saved address
     * and profile.
     */
    fun invalidateConnection() {
        channel.close()
    }

    /**
     * Closes both channels, deletes stored readings and the in-memory profile, and clears every
     * preference key, including address, transport and auto-reconnect. canReconnect is false
     * afterwards.
     */
    fun clearLocalData() {
        bleChannel.close()
        classicChannel.close()
        database.clearAll()
        profile = null
        pollCommands = emptyList()
        pollIndex = 0
        preferences.edit().clear().apply()
    }

    /**
     * Closes both channels and the database and leaves preferences intact.
     */
    fun close() {
        bleChannel.close()
        classicChannel.close()
        database.close()
    }

    /**
     * Matching ignores case, and anything other than "classic" selects BLE. The previous channel
     * is closed only on an actual switch, so reselecting the same transport keeps its state.
     */
    private fun selectChannel(transport: String) {
        val requested: ElmChannel =
            if (transport.lowercase(Locale.US) == TRANSPORT_CLASSIC) {
                classicChannel
            } else {
                bleChannel
            }

        if (channel !== requested) {
            channel.close()
            channel = requested
        }
    }

    /**
     * BLE gets BLE_CONNECTION_ATTEMPTS tries, classic gets one. The channel is closed after every
     * failure, so each retry starts on a fresh connection. The final error reuses the last
     * failure's message and keeps it as the cause.
     */
    private fun connectChannel(address: String) {
        val attempts = if (channel.transport == TRANSPORT_BLE) {
            BLE_CONNECTION_ATTEMPTS
        } else {
            1
        }
        var lastError: Throwable? = null
        repeat(attempts) { index ->
            try {
                channel.connectAndDiscover(address, autoConnect = false)
                // The return leaves connectChannel itself, since repeat is inline, so the throw at
                // the end runs only when every attempt failed.
                return
            } catch (error: Throwable) {
                lastError = error
                channel.close()
                if (index + 1 < attempts) {
                    progress(
                        "gatt",
                        "O Android não concluiu a primeira conexão BLE; repetindo com um canal limpo."
                    )
                    // Waits only between attempts. An interrupt restores the thread's interrupted
                    // flag and ends the connection attempt with an error.
                    try {
                        Thread.sleep(BLE_RETRY_DELAY_MS)
                    } catch (exception: InterruptedException) {
                        Thread.currentThread().interrupt()
                        throw IllegalStateException(
                            "A conexão Bluetooth foi interrompida.",
                            exception
                        )
                    }
                }
            }
        }
        throw IllegalStateException(
            lastError?.message ?: "O Android não conseguiu conectar ao adaptador OBD-II.",
            lastError
        )
    }

    /**
     * Decides whether the connected vehicle is the one the saved profile describes. It returns
     * false when the profile has no vehicleFingerprint or when any query fails.
     */
    private fun verifyKnownVehicle(
        known: JSObject,
        currentProtocolNumber: String?
    ): Boolean {
        val expectedFingerprint = optStringOrNull(known, "vehicleFingerprint") ?: return false
        val knownMode09Pids = stringList(known, "supportedMode09Pids")
        val knownHasVin = known.optBoolean("vinAvailable", false)

        // When the saved profile recorded a VIN, the VIN alone decides. A VIN that cannot be read
        // or parsed returns false, with no fallback to capabilities.
        if (knownHasVin && "0902" in knownMode09Pids) {
            val vin = runCatching {
                ElmProtocol.parseVin(channel.exchange("0902").payloadLines)
            }.getOrNull() ?: return false
            return sha256("vin|$vin") == expectedFingerprint
        }

        // Runs without an evidence array, so these verification queries leave no records. Any
        // exception, including the required-mask failure, means the vehicle is not confirmed.
        val currentMode01Pids = runCatching {
            discoverCapabilities(
                ElmProtocol.mode01CapabilityCommands,
                required = true
            )
        }.getOrElse { return false }
        val currentMode09Pids = runCatching {
            discoverCapabilities(
                ElmProtocol.mode09CapabilityCommands,
                required = false
            )
        }.getOrElse { return false }

        return ObdConnectionResilience.matchesCapabilityProfile(
            knownProtocolNumber = optStringOrNull(known, "adapterProtocolNumber"),
            knownMode01Pids = stringList(known, "supportedMode01Pids"),
            knownMode09Pids = knownMode09Pids,
            currentProtocolNumber = currentProtocolNumber,
            currentMode01Pids = currentMode01Pids,
            currentMode09Pids = currentMode09Pids
        )
    }

    /**
     * Sends a raw exchange and stores whatever comes back, without checking status or reply shape,
     * and returns it with its database id.
     */
    private fun exchangeAndPersist(command: String): JSObject {
        val capturedAt = Instant.now().toString()
        val frame = channel.exchange(command)
        val id = database.insert(command, frame, capturedAt)
        return frame.toJson(command, capturedAt, id)
    }

    /**
     * Accepts only an ok frame whose payload contains 41 plus the PID. persist adds a database
     * insert without a timestamp.
     */
    private fun readRawPid(command: String, persist: Boolean): ElmFrame {
        val frame = channel.exchange(command)
        if (frame.status != "ok" || !hasExpectedMode01(frame, command)) {
            throw IllegalStateException("A ECU não retornou uma leitura válida para $command.")
        }
        if (persist) {
            database.insert(command, frame)
        }
        return frame
    }

    /**
     * Records an evidence entry whether the exchange returns or throws. A thrown error leaves an
     * "error" record and is then rethrown to the caller.
     */
    private fun captureReadOnly(command: String, records: JSArray): ElmFrame {
        val startedNanos = System.nanoTime()
        val capturedAt = Instant.now().toString()
        try {
            val frame = channel.exchange(command)
            records.put(
                readOnlyRecord(
                    command = command,
                    frame = frame,
                    capturedAt = capturedAt,
                    durationMs = (System.nanoTime() - startedNanos) / 1_000_000L
                )
            )
            return frame
        } catch (error: Throwable) {
            records.put(
                readOnlyErrorRecord(
                    command = command,
                    capturedAt = capturedAt,
                    durationMs = (System.nanoTime() - startedNanos) / 1_000_000L
                )
            )
            throw error
        }
    }

    private fun readOnlyRecord(
        command: String,
        frame: ElmFrame,
        capturedAt: String,
        durationMs: Long
    ): JSObject {
        // Normalizes the command so the mode and PID checks below see canonical text.
        val normalized = ElmProtocol.normalizeCommand(command)
        // The VIN response is kept out of the stored evidence.
        val vehicleIdentification = normalized == "0902"
        // Order matters. Adapter statuses are mapped first, and only an otherwise unremarkable
        // frame is checked for the expected mode and PID bytes. A frame without them is "empty",
        // not "supported".
        val status = when {
            frame.status == "no-data" -> "empty"
            frame.status in setOf("error", "unable-to-connect") -> "unsupported"
            frame.status == "stopped" -> "error"
            hasExpectedResponse(frame, normalized) -> "supported"
            else -> "empty"
        }
        return JSObject().apply {
            put("command", normalized)
            put("mode", normalized.take(2))
            put("label", readOnlyLabel(normalized))
            put("status", status)
            put("responseStatus", frame.status)
            put("capturedAt", capturedAt)
            put("durationMs", durationMs)
            put("evidence", JSObject().apply {
                put("raw", if (vehicleIdentification) "[VIN REDACTED]" else frame.raw)
                put("lines", JSArray(if (vehicleIdentification) listOf("[VIN REDACTED]") else frame.lines))
                put(
                    "payloadLines",
                    JSArray(if (vehicleIdentification) emptyList<String>() else frame.payloadLines)
                )
                put("redacted", vehicleIdentification)
            })
        }
    }

    /**
     * Used when the exchange threw, so there is no frame to keep. The evidence is empty and not
     * marked as redacted.
     */
    private fun readOnlyErrorRecord(
        command: String,
        capturedAt: String,
        durationMs: Long
    ): JSObject = JSObject().apply {
        val normalized = ElmProtocol.normalizeCommand(command)
        put("command", normalized)
        put("mode", normalized.take(2))
        put("label", readOnlyLabel(normalized))
        put("status", "error")
        put("responseStatus", "error")
        put("capturedAt", capturedAt)
        put("durationMs", durationMs)
        put("evidence", JSObject().apply {
            put("raw", "")
            put("lines", JSArray())
            put("payloadLines", JSArray())
            put("redacted", false)
        })
    }

    /**
     * Looks for the response mode byte, which is the request mode plus 0x40, followed by the PID
     * byte. For "0902" that means 0x49 then 0x02 in any payload line. A two-character command such
     * as "03" has no PID, so any 0x43 byte matches.
     */
    private fun hasExpectedResponse(frame: ElmFrame, command: String): Boolean {
        val mode = command.take(2).toIntOrNull(16) ?: return false
        val responseMode = mode + 0x40
        val pid = command.drop(2).take(2).toIntOrNull(16)
        return frame.payloadLines.any { line ->
            val bytes = ElmProtocol.parseHexBytes(line)
            bytes.indices.any { index ->
                bytes[index] == responseMode &&
                    (pid == null || bytes.getOrNull(index + 1) == pid)
            }
        }
    }

    /**
     * The mode 02 and mode 05 labels slice characters 2 to 4, so those commands must have at least
     * four characters.
     */
    private fun readOnlyLabel(command: String): String =
        when (command.take(2)) {
            "01" -> "Dados atuais · PID ${command.drop(2)}"
            "02" -> "Freeze frame · PID ${command.substring(2, 4)}"
            "03" -> "DTCs armazenados"
            "07" -> "DTCs pendentes"
            "0A" -> "DTCs permanentes"
            "05" -> "Sensor de oxigênio · TID ${command.substring(2, 4)} · máscara ${command.takeLast(2)}"
            "06" -> if (command.length > 2) "Monitor de bordo · MID ${command.drop(2)}" else "Monitores de bordo"
            "09" -> mode09Label(command)
            else -> "Consulta OBD somente leitura"
        }

    /**
     * Copies the records through a JSON string, so later appends to the working array do not
     * change the snapshot. decodedRecords is fixed at 0 and rawOnlyRecords equals the supported
     * count.
     */
    private fun buildReadOnlySnapshot(records: JSArray, startedAt: String): JSObject {
        val entries = (0 until records.length()).mapNotNull(records::optJSONObject)
        return JSObject().apply {
            put("version", 1)
            put("policy", "sae-obd-read-only")
            put("startedAt", startedAt)
            put("completedAt", Instant.now().toString())
            put("records", JSArray(records.toString()))
            put("summary", JSObject().apply {
                put("commandsAttempted", entries.size)
                put("supportedResponses", entries.count { it.optString("status") == "supported" })
                put("emptyResponses", entries.count { it.optString("status") == "empty" })
                put("unsupportedResponses", entries.count { it.optString("status") == "unsupported" })
                put("errorResponses", entries.count { it.optString("status") == "error" })
                put("decodedRecords", 0)
                put("rawOnlyRecords", entries.count { it.optString("status") == "supported" })
                put("modesCovered", JSArray(entries.map { it.optString("mode") }.filter(String::isNotBlank).distinct().sorted()))
            })
        }
    }

    /**
     * Drops the mask queries themselves from a supported list, leaving the commands that return
     * data.
     */
    private fun capabilityDataCommands(
        supported: List<String>,
        maskCommands: List<String>
    ): List<String> = supported.filter { it !in maskCommands }

    /**
     * Runs the commands in order with a numbered progress message. Individual failures are
     * ignored, but captureReadOnly has already recorded them.
     */
    private fun captureCommandList(
        commands: List<String>,
        records: JSArray,
        label: String
    ) {
        commands.forEachIndexed { index, command ->
            progress("capabilities", "$label $command (${index + 1}/${commands.size}).")
            runCatching { captureReadOnly(command, records) }
        }
    }

    /**
     * Builds mode 05 oxygen-sensor test requests. Adapter protocol text that is missing or
     * mentions CAN or ISO 15765 gets none.
     */
    private fun buildMode05Commands(
        adapterProtocol: String?,
        mode01Frames: Map<String, ElmFrame>
    ): List<String> {
        if (adapterProtocol == null || adapterProtocol.contains("CAN|ISO\\s*15765".toRegex(RegexOption.IGNORE_CASE))) {
            return emptyList()
        }
        // The first oxygen sensor location mask found (PID 13, then 1D) wins.
        var supportMask: Int? = null
        // Example: a payload line "41 13 03" gives mask 0x03, which selects sensors 0x01 and 0x02.
        // That produces 20 commands, "050101" through "050A01" and "050102" through "050A02".
        for (maskCommand in listOf("0113", "011D")) {
            val frame = mode01Frames[maskCommand] ?: continue
            val pid = maskCommand.takeLast(2).toInt(16)
            for (line in frame.payloadLines) {
                val bytes = ElmProtocol.parseHexBytes(line)
                // The index must leave room for the mask byte after the 41 and PID bytes, so a
                // truncated reply is skipped.
                val index = bytes.indices.firstOrNull { index ->
                    index + 2 < bytes.size &&
                        bytes[index] == 0x41 &&
                        bytes[index + 1] == pid
                } ?: continue
                supportMask = bytes[index + 2]
                break
            }
            if (supportMask != null) break
        }
        val mask = supportMask ?: return emptyList()
        // Each of the eight mask bits becomes one sensor byte. Ten test IDs are generated per
        // sensor.
        val oxygenSensors = (0 until 8)
            .map { 1 shl it }
            .filter { (it and mask) != 0 }
        return oxygenSensors.flatMap { sensor ->
            (1..10).map { tid ->
                "05%02X%02X".format(Locale.US, tid, sensor)
            }
        }
    }

    /**
     * Walks the mask commands in order and unions their PIDs. The walk continues only while the
     * current mask lists the next mask command. Output is sorted as strings. With required set, a
     * missing, failing or unparseable first mask throws; any other problem ends the walk and
     * returns what was collected so far.
     */
    private fun discoverCapabilities(
        commands: List<String>,
        required: Boolean,
        readOnlyRecords: JSArray? = null
    ): List<String> {
        val supported = linkedSetOf<String>()
        commands.forEachIndexed { index, command ->
            progress("capabilities", "Consultando máscara $command.")
            // With an evidence array each query is recorded. Without one, as during vehicle
            // verification, the channel is queried directly.
            val frame = runCatching {
                readOnlyRecords?.let { records ->
                    captureReadOnly(command, records)
                } ?: channel.exchange(command)
            }.getOrElse { error ->
                if (!required || index != 0) return supported.sorted()
                throw IllegalStateException(
                    "A ECU não respondeu à descoberta obrigatória do modo 01.",
                    error
                )
            }
            if (frame.status == "no-data" || frame.status == "error") {
                if (required && index == 0) {
                    throw IllegalStateException("A ECU não confirmou os PIDs suportados em modo 01.")
                }
                return supported.sorted()
            }
            val current = frame.payloadLines.flatMap { line ->
                ElmProtocol.parseSupportedPidMask(line, command)
            }.distinct()
            if (current.isEmpty()) {
                if (required && index == 0) {
                    throw IllegalStateException("A resposta de capacidades da ECU não pôde ser validada.")
                }
                return supported.sorted()
            }
            supported += current
            // The next mask is only queried when the current one announces it.
            if (commands.getOrNull(index + 1) !in current) return supported.sorted()
        }
        return supported.sorted()
    }

    /**
     * Queries each supported mode 09 PID except "0900" and the mask commands, then reports a
     * status per PID. A VIN is parsed only when 0902 is judged supported.
     */
    private fun probeMode09Identifiers(
        supported: List<String>,
        readOnlyRecords: JSArray
    ): Pair<JSArray, String?> {
        val probes = JSArray()
        var vin: String? = null
        supported.filter { it != "0900" && it !in ElmProtocol.mode09CapabilityCommands }.forEach { command ->
            progress("capabilities", "Validando identificação $command.")
            val result = runCatching { captureReadOnly(command, readOnlyRecords) }
            // Supported means "49" plus the PID appears in the raw reply with whitespace removed.
            // A thrown exchange becomes "error".
            val status = result.fold(
                onSuccess = { frame ->
                    val expected = "49${command.takeLast(2)}"
                    val normalizedRaw = frame.raw
                        .replace(Regex("\\s+"), "")
                        .uppercase(Locale.US)
                    when {
                        frame.status == "no-data" -> "empty"
                        frame.status == "error" -> "unsupported"
                        expected in normalizedRaw -> "supported"
                        else -> "empty"
                    }
                },
                onFailure = { "error" }
            )
            probes.put(featureJson(command, mode09Label(command), status))
            if (command == "0902" && status == "supported") {
                vin = ElmProtocol.parseVin(result.getOrThrow().payloadLines)
            }
        }
        return probes to vin
    }

    /**
     * Probes stored, pending and permanent DTC modes. Each counts as supported when its response
     * code appears anywhere in the whitespace-free raw reply.
     */
    private fun probeReadOnlyFeatures(readOnlyRecords: JSArray): JSArray {
        val commands = listOf(
            Triple("03", "DTCs armazenados", "43"),
            Triple("07", "DTCs pendentes", "47"),
            Triple("0A", "DTCs permanentes", "4A")
        )
        return JSArray().apply {
            commands.forEach { (command, label, expectedPrefix) ->
                val result = runCatching { captureReadOnly(command, readOnlyRecords) }
                val status = result.fold(
                    onSuccess = { frame ->
                        val normalizedRaw = frame.raw
                            .replace(Regex("\\s+"), "")
                            .uppercase(Locale.US)
                        when {
                            frame.status == "no-data" -> "empty"
                            frame.status == "error" -> "unsupported"
                            expectedPrefix in normalizedRaw -> "supported"
                            else -> "empty"
                        }
                    },
                    onFailure = { "error" }
                )
                put(featureJson(command, label, status))
            }
        }
    }

    /**
     * Collapses a mode's evidence into one status, with supported ranking above empty, empty above
     * unsupported, and unsupported above error. A mode with no records at all, such as mode 05 on
     * CAN, counts as unsupported.
     */
    private fun aggregateModeProbe(mode: String, records: JSArray): JSObject {
        val modeRecords = (0 until records.length())
            .mapNotNull(records::optJSONObject)
            .filter { it.optString("mode") == mode }
        val statuses = modeRecords.map { it.optString("status") }
        val aggregate = when {
            modeRecords.isEmpty() -> "unsupported"
            "supported" in statuses -> "supported"
            "empty" in statuses -> "empty"
            "unsupported" in statuses -> "unsupported"
            else -> "error"
        }
        // Any mode other than "02" or "05" is labeled as on-board monitors, which is correct only
        // because the caller passes "06".
        val label = when (mode) {
            "02" -> "Freeze frame"
            "05" -> "Testes de sensores de oxigênio"
            else -> "Monitores de bordo"
        }
        return featureJson(mode, label, aggregate)
    }

    private fun configurePolling(currentProfile: JSObject) {
        val decodablePids = stringList(currentProfile, "supportedMode01Pids")
            .filter { it in ElmProtocol.decodableMode01Commands }
        // "010C" and "010D" appear twice, so in the full rotation they are read twice as often as
        // the other priority PIDs. Remaining decodable PIDs follow in profile order.
        val priority = listOf("010C", "010D", "010C", "010D", "0104", "0111", "0105", "0142", "012F")
            .filter { it in decodablePids }
        val secondary = decodablePids.filter { it !in priority }
        pollCommands = (priority + secondary).ifEmpty { decodablePids }
        // A separate order with no duplicates for prioritized live-metric polling, filtered to
        // decodable PIDs.
        priorityPollCommands = listOf(
            "010D", "010C", "0105", "0142", "012F", "0104", "0111", "010B"
        ).filter { it in decodablePids }
        // Resets all cursors, so a newly validated profile starts both rotations from the
        // beginning.
        pollIndex = 0
        priorityPollIndex = 0
        pollCycle = 0
    }

    /**
     * Strips everything except hex digits and looks for 41 plus the last two characters of the
     * command anywhere in a line. Text spanning byte boundaries can also match.
     */
    private fun hasExpectedMode01(frame: ElmFrame, command: String): Boolean {
        val pid = command.takeLast(2)
        val expected = "41$pid"
        return frame.payloadLines.any { line ->
            line.replace(Regex("[^0-9A-F]", RegexOption.IGNORE_CASE), "").uppercase(Locale.US).contains(expected)
        }
    }

    private fun featureJson(command: String, label: String, status: String): JSObject =
        JSObject().apply {
            put("command", command)
            put("label", label)
            put("status", status)
        }

    /**
     * The 0907, 0908 and 090B commands share one label. Unknown mode 09 PIDs get a generic label.
     */
    private fun mode09Label(command: String): String =
        when (command) {
            "0901" -> "Contagem de mensagens VIN"
            "0902" -> "Número de identificação do veículo"
            "0903" -> "Contagem de identificadores de calibração"
            "0904" -> "Identificadores de calibração"
            "0905" -> "Contagem de números de verificação de calibração"
            "0906" -> "Números de verificação de calibração"
            "0907", "0908", "090B" -> "Rastreamento de desempenho em uso"
            "0909" -> "Contagem de nomes de ECU"
            "090A" -> "Nomes de ECU"
            else -> "Identificador veicular Mode 09"
        }

    /**
     * An unparseable stored profile yields null instead of failing construction. A parsed profile
     * also configures polling as a side effect.
     */
    private fun loadProfile(): JSObject? {
        val stored = preferences.getString(KEY_PROFILE, null) ?: return null
        return runCatching { JSObject(stored) }
            .getOrNull()
            ?.also(::configurePolling)
    }

    /**
     * Returns the digest as 64 lowercase hex characters.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(StandardCharsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }

    /**
     * These key names are persisted in preferences, so renaming one would orphan data saved under
     * the old name.
     */
    private companion object {
        const val PREFERENCES_NAME = "vaelon_obd_native"
        const val KEY_DEVICE_ADDRESS = "device_address"
        const val KEY_DEVICE_TRANSPORT = "device_transport"
        const val KEY_PROFILE = "capability_profile"
        const val KEY_AUTO_RECONNECT = "auto_reconnect"
        const val TRANSPORT_BLE = "ble"
        const val TRANSPORT_CLASSIC = "classic"
        const val BLE_CONNECTION_ATTEMPTS = 2
        const val BLE_RETRY_DELAY_MS = 650L
    }
}
