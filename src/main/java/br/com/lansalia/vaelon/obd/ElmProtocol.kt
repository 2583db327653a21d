package br.com.lansalia.vaelon.obd

import java.util.Locale

object ElmProtocol {
    val mode01CapabilityCommands = listOf("0100", "0120", "0140", "0160", "0180", "01A0", "01C0", "01E0")

    val mode02CapabilityCommands = listOf("0200", "0220", "0240", "0260", "0280", "02A0", "02C0", "02E0")

    val mode06CapabilityCommands = listOf("0600", "0620", "0640", "0660", "0680", "06A0", "06C0", "06E0")

    val mode09CapabilityCommands = listOf("0900", "0920", "0940", "0960", "0980", "09A0", "09C0", "09E0")

    val decodableMode01Commands = setOf(
        "0101",
        "0103",
        "0104",
        "0105",
        "0106",
        "0107",
        "0108",
        "0109",
        "010A",
        "010B",
        "010C",
        "010D",
        "010E",
        "010F",
        "0110",
        "0111",
        "0113",
        "0115",
        "011C",
        "011F",
        "0121",
        "0123",
        "012E",
        "012F",
        "0130",
        "0131",
        "0133",
        "0134",
        "013C",
        "0141",
        "0142",
        "0143",
        "0144",
        "0145",
        "0146",
        "0147",
        "0149",
        "014A",
        "014C",
        "014D",
        "014E",
        "0151",
        "0152",
        "0156",
        "015A",
        "015C",
        "015D",
        "015E",
        "0161",
        "0162",
        "0163",
        "0170",
        "01A6"
    )

    private val allowedAtCommands = setOf(
        "ATZ", "ATI", "ATE0", "ATL0", "ATS0", "ATH0", "ATAT2", "ATSP0", "ATDP", "ATDPN", "ATRV"
    )

    /**
     * Strips CR, LF and spaces and uppercases with a fixed locale, so "01 0c\r" and "010C" compare
     * equal under any device language.
     */
    fun normalizeCommand(value: String): String =
        value.replace("\r", "").replace("\n", "").replace(" ", "").uppercase(Locale.US)

    /**
     * Returns the normalized command, or throws IllegalArgumentException when it fits no allowed
     * AT command or read-only mode pattern.
     */
    fun requireReadOnlyCommand(value: String): String {
        val command = normalizeCommand(value)
        val allowed = command in allowedAtCommands ||
            Regex("^01[0-9A-F]{2}$").matches(command) ||
            Regex("^02[0-9A-F]{2}(?:[0-9A-F]{2})?$").matches(command) ||
            Regex("^05[0-9A-F]{4}$").matches(command) ||
            Regex("^06(?:[0-9A-F]{2})?$").matches(command) ||
            Regex("^09[0-9A-F]{2}$").matches(command) ||
            command == "03" || command == "07" || command == "0A"
        require(allowed) { "Comando $command bloqueado pela política OBD somente leitura." }
        // Mode 04 and every mode 08 command are rejected here even if a pattern above is widened
        // to admit them.
        require(command != "04" && !command.startsWith("08")) {
            "Comandos de limpeza ou atuação são permanentemente bloqueados."
        }
        return command
    }

    fun parse(commandValue: String, rawValue: String): ElmFrame {
        val command = normalizeCommand(commandValue)
        val raw = rawValue.replace("\u0000", "")
        // Keeps the text before the last '>' prompt; if no prompt arrived, the whole response is
        // used.
        val cleanPayload = raw.substringBeforeLast(">", rawValue).trim()
        val lines = cleanPayload
            .split(Regex("[\\r\\n]+"))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .filterNot { compactHex(it) == command }
        // First match wins, so "NO DATA" is reported ahead of any error text; "?" is the adapter's
        // reply to an unknown command.
        val status = when {
            lines.joinToString(" ").uppercase(Locale.US).contains("NO DATA") -> "no-data"
            lines.joinToString(" ").uppercase(Locale.US).contains("STOPPED") -> "stopped"
            lines.joinToString(" ").uppercase(Locale.US).contains("UNABLE TO CONNECT") -> "unable-to-connect"
            lines.joinToString(" ").uppercase(Locale.US).let { text ->
                text.contains("ERROR") ||
                    text.contains("CAN ERROR") ||
                    text.contains("BUS ERROR") ||
                    text.contains("?")
            } -> "error"
            else -> "ok"
        }
        val payloads = lines
            .map { line -> line.replace(Regex("^[0-9A-F]+:\\s*", RegexOption.IGNORE_CASE), "") }
            .filter { Regex("^(?:[0-9A-F]{2}\\s*){2,}$", RegexOption.IGNORE_CASE).matches(it) }
        return ElmFrame(cleanPayload, lines, payloads, status)
    }

    fun responseText(frame: ElmFrame): String =
        frame.lines
            .filterNot { it.matches(Regex("^(OK|SEARCHING\\.{0,3})$", RegexOption.IGNORE_CASE)) }
            .joinToString(" ")
            .trim()

    fun parseSupportedPidMask(line: String, commandValue: String): List<String> {
        val command = normalizeCommand(commandValue)
        if (!command.matches(Regex("^(01|02|06|09)[0-9A-F]{2}$"))) return emptyList()
        val mode = command.substring(0, 2).toInt(16)
        val base = command.substring(2).toInt(16)
        val bytes = parseHexBytes(line)
        // Needs the reply header (mode + 0x40, PID) followed by four mask bytes. For "41 00 BE 1F
        // A8 13", 0xBE = 10111110 yields 0101 and 0103 through 0107.
        val responseIndex = bytes.indices.firstOrNull { index ->
            index + 5 < bytes.size && bytes[index] == mode + 0x40 && bytes[index + 1] == base
        } ?: return emptyList()

        return bytes.subList(responseIndex + 2, responseIndex + 6).flatMapIndexed { byteIndex, byteValue ->
            (0 until 8).mapNotNull { bitIndex ->
                val supported = byteValue and (1 shl (7 - bitIndex)) != 0
                if (supported) String.format(
                    Locale.US,
                    "%s%02X",
                    command.substring(0, 2),
                    base + byteIndex * 8 + bitIndex + 1
                ) else null
            }
        }
    }

    fun parseVin(lines: List<String>): String? {
        var sequence: Int? = null
        val chunks = lines.mapNotNull { line ->
            val bytes = parseHexBytes(line)
            // Each VIN line is 49 02, a sequence number, then data. Sorting by sequence number
            // reassembles out-of-order lines. A line without that header continues the one before
            // it, as in a multi-frame reply, and keeps its place behind it.
            val index = bytes.indices.firstOrNull { idx ->
                idx + 2 < bytes.size && bytes[idx] == 0x49 && bytes[idx + 1] == 0x02
            } ?: return@mapNotNull sequence?.let { it to bytes }
            sequence = bytes[index + 2]
            bytes[index + 2] to bytes.drop(index + 3)
        }.sortedBy { it.first }.flatMap { it.second }
        val text = chunks
            .filter { it in 0x20..0x7E }
            .map { it.toChar() }
            .joinToString("")
            .uppercase(Locale.US)
        // The first 17-character run without I, O or Q is returned; anything shorter gives null.
        return Regex("[A-HJ-NPR-Z0-9]{17}").find(text)?.value
    }

    fun simpleMetric(commandValue: String, frame: ElmFrame): Pair<Double, String>? {
        val command = normalizeCommand(commandValue)
        val bytes = frame.payloadLines
            .mapNotNull { line ->
                val raw = parseHexBytes(line)
                var responseIndex: Int? = null
                for (i in raw.indices) {
                    if (i + 2 < raw.size) {
                        // Matches 0x41 plus the PID byte, and needs at least one data byte after
                        // it.
                        if (raw[i] == 0x41 && String.format(Locale.US, "%02X", raw[i+1]) == command.takeLast(2)) {
                            responseIndex = i
                            break
                        }
                    }
                }
                responseIndex?.let { raw.drop(it + 2) }
            }
            .let {
                if (command == "010D") {
                    // When several replies arrive, the first one with a nonzero speed is
                    // preferred. If all are zero, the first reply is used.
                    it.firstOrNull { candidate -> (candidate.firstOrNull() ?: 0) > 0 } ?: it.firstOrNull()
                } else {
                    it.firstOrNull()
                }
            } ?: return null
        val a = bytes.getOrNull(0) ?: return null
        // A missing second byte counts as 0. For 010C, "1A F8" gives (256*26+248)/4 = 1726 rpm;
        // for 0105, 0x7B gives 83 °C.
        val b = bytes.getOrNull(1) ?: 0
        return when (command) {
            "010C" -> ((256 * a + b) / 4.0) to "rpm"
            "010D" -> a.toDouble() to "km/h"
            "0105" -> (a - 40.0) to "°C"
            "0142" -> ((256 * a + b) / 1000.0) to "V"
            "0111", "012F", "0145", "0147", "0149", "014A", "014C", "0152", "015A" ->
                (a * 100.0 / 255.0) to "%"
            "0104" -> (a * 100.0 / 255.0) to "%"
            "010B" -> a.toDouble() to "kPa"
            else -> null
        }
    }

    /**
     * A comma decimal is accepted, so "12,6V" gives 12.6.
     */
    fun parseVoltage(value: String): Double? =
        Regex("(\\d+(?:[.,]\\d+)?)\\s*V", RegexOption.IGNORE_CASE)
            .find(value)
            ?.groupValues
            ?.getOrNull(1)
            ?.replace(",", ".")
            ?.toDoubleOrNull()

    fun parseHexBytes(line: String): List<Int> {
        val clean = line.replace(Regex("[^0-9A-F]", RegexOption.IGNORE_CASE), "")
        // An odd number of hex digits rejects the whole line rather than guessing a split.
        if (clean.length < 2 || clean.length % 2 != 0) return emptyList()
        return clean.chunked(2).mapNotNull { it.toIntOrNull(16) }
    }

    private fun compactHex(value: String): String =
        value.replace(Regex("\\s+"), "").uppercase(Locale.US)
}
