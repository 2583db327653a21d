// Stand-in for the ELM327 OBD-II adapter, a device that can't be had here, and for the vehicle
// behind it: answers each command line as an ELM327 would, from a simulated vehicle that talks
// ISO 9141-2 (headers off). Used by Elm327Adapter, which the start command and the tests install.
package br.com.lansalia.vaelon.stubs

import java.nio.charset.StandardCharsets
import java.util.Locale
import org.json.JSONObject

/**
 * The vehicle read from an install spec. A missing value means the ECU lacks that PID: its support
 * mask bit stays off and a request for it gets NO DATA.
 */
internal class SimulatedVehicle(
    val vin: String?,
    val speed: Double?,
    val rpm: Double?,
    val coolant: Double?,
    val load: Double?,
    val throttle: Double?,
    val intake: Double?,
    val voltage: Double?,
    val fuel: Double?,
    val storedDtcs: List<String>,
    val pendingDtcs: List<String>,
    val permanentDtcs: List<String>,
    val mil: Boolean
) {
    /** Mode 01 PIDs the ECU answers; 01 (monitor status) is mandatory, the rest follow the values present. */
    val mode01Pids: Set<Int> = buildSet {
        add(0x01)
        if (load != null) add(0x04)
        if (coolant != null) add(0x05)
        if (intake != null) add(0x0B)
        if (rpm != null) add(0x0C)
        if (speed != null) add(0x0D)
        if (throttle != null) add(0x11)
        if (fuel != null) add(0x2F)
        if (voltage != null) add(0x42)
    }

    companion object {
        private val DTC = Regex("^[PCBU][0-3][0-9A-F]{3}$")

        fun fromSpec(spec: JSONObject): SimulatedVehicle = SimulatedVehicle(
            vin = spec.optString("vin").trim().uppercase(Locale.US).ifEmpty { null },
            speed = spec.number("speed"),
            rpm = spec.number("rpm"),
            coolant = spec.number("coolant"),
            load = spec.number("load"),
            throttle = spec.number("throttle"),
            intake = spec.number("intake"),
            voltage = spec.number("voltage"),
            fuel = spec.number("fuel"),
            storedDtcs = spec.codes("dtcs"),
            pendingDtcs = spec.codes("pendingDtcs"),
            permanentDtcs = spec.codes("permanentDtcs"),
            mil = spec.optBoolean("mil", false)
        )

        private fun JSONObject.number(key: String): Double? =
            if (has(key) && !isNull(key)) getDouble(key) else null

        private fun JSONObject.codes(key: String): List<String> {
            val array = optJSONArray(key) ?: return emptyList()
            return (0 until array.length()).map { index ->
                val code = array.getString(index).trim().uppercase(Locale.US)
                require(DTC.matches(code)) { "Código de falha inválido: $code" }
                code
            }
        }
    }
}

/**
 * One ELM327 with its settings (echo, linefeeds, spaces) as they stand after power-on or ATZ, until
 * the client changes them. Thread-safe: each line is answered whole.
 */
internal class Elm327Interpreter(@Volatile var vehicle: SimulatedVehicle) {
    private var echo = true
    private var linefeeds = true
    private var spaces = true
    private var protocolFound = false

    /** The whole reply to one command line (received without its CR): echo, lines, blank line, prompt. */
    @Synchronized
    fun reply(line: String): String {
        val echoed = if (echo) line + endOfLine() else ""
        // The ELM327 ignores spaces and letter case in what it receives.
        val command = line.replace(" ", "").uppercase(Locale.US)
        val lines = if (command.startsWith("AT")) atCommand(command.substring(2)) else obdRequest(command)
        val eol = endOfLine()
        return echoed + lines.joinToString(eol) + eol + eol + ">"
    }

    private fun endOfLine(): String = if (linefeeds) "\r\n" else "\r"

    private fun atCommand(setting: String): List<String> = when {
        setting == "Z" -> {
            echo = true
            linefeeds = true
            spaces = true
            protocolFound = false
            listOf("", "", IDENTITY)
        }
        setting == "I" -> listOf(IDENTITY)
        setting == "E0" || setting == "E1" -> { echo = setting == "E1"; listOf("OK") }
        setting == "L0" || setting == "L1" -> { linefeeds = setting == "L1"; listOf("OK") }
        setting == "S0" || setting == "S1" -> { spaces = setting == "S1"; listOf("OK") }
        setting.startsWith("SP") || setting.startsWith("TP") -> { protocolFound = false; listOf("OK") }
        setting == "DP" -> listOf(if (protocolFound) "AUTO, $PROTOCOL" else "AUTO")
        setting == "DPN" -> listOf(if (protocolFound) "A$PROTOCOL_NUMBER" else "A0")
        setting == "RV" -> listOf(String.format(Locale.US, "%.1fV", vehicle.voltage ?: IDLE_BATTERY_VOLTAGE))
        else -> listOf("OK")
    }

    private fun obdRequest(command: String): List<String> {
        if (command.isEmpty() || command.length % 2 != 0 || !command.all { it in HEX_DIGITS }) return listOf("?")
        val request = command.chunked(2).map { it.toInt(16) }
        val current = vehicle
        val response = when (request[0]) {
            0x01 -> request.getOrNull(1)?.takeIf { request.size == 2 }?.let { mode01(current, it) }
            0x03 -> if (request.size == 1) dtcReply(0x43, current.storedDtcs) else null
            0x07 -> if (request.size == 1) dtcReply(0x47, current.pendingDtcs) else null
            0x09 -> request.getOrNull(1)?.takeIf { request.size == 2 }?.let { mode09(current, it) }
            0x0A -> if (request.size == 1) dtcReply(0x4A, current.permanentDtcs) else null
            else -> null
        }
        val lines = response?.map(::hexLine) ?: listOf("NO DATA")
        // The first request after a reset or protocol change runs the automatic protocol search.
        if (!protocolFound) {
            protocolFound = true
            return listOf("SEARCHING...") + lines
        }
        return lines
    }

    private fun mode01(vehicle: SimulatedVehicle, pid: Int): List<List<Int>>? {
        if (pid % 0x20 == 0) {
            // A mask is answered for 00 and for each range the previous mask announced (its last
            // bit is set while any higher PID is supported).
            if (pid != 0 && vehicle.mode01Pids.none { it > pid }) return null
            val mask = (1..32).fold(0L) { bits, offset ->
                val supported = (pid + offset) in vehicle.mode01Pids ||
                    (offset == 32 && vehicle.mode01Pids.any { it > pid + offset })
                if (supported) bits or (1L shl (32 - offset)) else bits
            }
            return listOf(listOf(0x41, pid) + (3 downTo 0).map { ((mask shr (it * 8)) and 0xFF).toInt() })
        }
        if (pid !in vehicle.mode01Pids) return null
        val data = when (pid) {
            // MIL in bit 7 with the stored DTC count; then continuous and spark-ignition monitors
            // available and complete.
            0x01 -> listOf((if (vehicle.mil) 0x80 else 0) or vehicle.storedDtcs.size.coerceAtMost(0x7F), 0x07, 0x65, 0x00)
            0x04 -> listOf(percent(vehicle.load!!))
            0x05 -> listOf(byte(vehicle.coolant!! + 40))
            0x0B -> listOf(byte(vehicle.intake!!))
            0x0C -> word(vehicle.rpm!! * 4)
            0x0D -> listOf(byte(vehicle.speed!!))
            0x11 -> listOf(percent(vehicle.throttle!!))
            0x2F -> listOf(percent(vehicle.fuel!!))
            0x42 -> word(vehicle.voltage!! * 1000)
            else -> return null
        }
        return listOf(listOf(0x41, pid) + data)
    }

    private fun mode09(vehicle: SimulatedVehicle, pid: Int): List<List<Int>>? {
        val vin = vehicle.vin ?: return null
        return when (pid) {
            // Only 02 (VIN) is announced.
            0x00 -> listOf(listOf(0x49, 0x00, 0x40, 0x00, 0x00, 0x00))
            // ISO 9141-2 sends the VIN as numbered messages of four bytes, zero-padded in front.
            0x02 -> {
                val bytes = vin.toByteArray(StandardCharsets.US_ASCII).map { it.toInt() }
                val padded = List((4 - bytes.size % 4) % 4) { 0 } + bytes
                padded.chunked(4).mapIndexed { index, chunk -> listOf(0x49, 0x02, index + 1) + chunk }
            }
            else -> null
        }
    }

    /** Three codes per message, padded with 00 00; no codes still gives one all-zero message. */
    private fun dtcReply(responseMode: Int, codes: List<String>): List<List<Int>> {
        val pairs = codes.map(::encodeDtc)
        return pairs.chunked(3).ifEmpty { listOf(emptyList()) }.map { chunk ->
            listOf(responseMode) + (chunk + List(3 - chunk.size) { listOf(0, 0) }).flatten()
        }
    }

    /** "P0133" -> 01 33: the letter in the top two bits, then the first digit, then three hex digits. */
    private fun encodeDtc(code: String): List<Int> {
        val family = "PCBU".indexOf(code[0])
        val high = (family shl 6) or (code[1].digitToInt(16) shl 4) or code[2].digitToInt(16)
        return listOf(high, code.substring(3).toInt(16))
    }

    private fun hexLine(bytes: List<Int>): String =
        bytes.joinToString(if (spaces) " " else "") { String.format(Locale.US, "%02X", it) }

    private fun byte(value: Double): Int = Math.round(value).toInt().coerceIn(0, 0xFF)

    private fun percent(value: Double): Int = byte(value * 255 / 100)

    private fun word(value: Double): List<Int> {
        val raw = Math.round(value).toInt().coerceIn(0, 0xFFFF)
        return listOf(raw shr 8, raw and 0xFF)
    }

    private companion object {
        const val IDENTITY = "ELM327 v1.5"
        const val PROTOCOL = "ISO 9141-2"
        const val PROTOCOL_NUMBER = "3"
        const val IDLE_BATTERY_VOLTAGE = 12.4
        const val HEX_DIGITS = "0123456789ABCDEF"
    }
}
