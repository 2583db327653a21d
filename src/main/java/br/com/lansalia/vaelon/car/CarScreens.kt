/*
 * Turns the car experience state into the pt-BR text and rows that the car screens display. The
 * row builders wrap the Car App Library's Row.Builder. The summary functions read
 * CarExperienceState's metrics, diagnostics and stored trips and maintenance, and pick one fixed
 * phrase per case. Number, distance, duration and date formatters are shared by these summaries
 * and by the screens. Missing or unparseable input falls back to a placeholder phrase instead of
 * throwing.
 */
package br.com.lansalia.vaelon.car

import androidx.car.app.model.CarIcon
import androidx.car.app.model.Row
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * A fixed locale, so decimal and grouping separators don't depend on the device language.
 */
private val PT_BR = Locale.forLanguageTag("pt-BR")
/**
 * Day/month and 24-hour time without a year, used by formatTimestamp.
 */
private val DATE_FORMAT = DateTimeFormatter.ofPattern("dd/MM · HH:mm", PT_BR)
private val DATE_ONLY_FORMAT = DateTimeFormatter.ofPattern("dd/MM/yyyy", PT_BR)

/**
 * Pairs a key into CarExperienceState.metrics with its row label; list order is display order, and
 * CarTelemetryScreen may show only a leading part of it.
 */
internal val TELEMETRY_ROWS = listOf(
    "speed" to "Velocidade",
    "rpm" to "Rotação do motor",
    "coolantTemperature" to "Temperatura do motor",
    "batteryVoltage" to "Tensão da bateria",
    "fuelLevel" to "Combustível",
    "engineLoad" to "Carga do motor",
    "throttlePosition" to "Acelerador",
    "intakePressure" to "Pressão de admissão"
)

/**
 * The icon is set only when one is given, so a null image leaves the row text-only.
 */
internal fun navigationRow(
    title: String,
    text: String,
    image: CarIcon? = null,
    onClick: () -> Unit
): Row {
    return Row.Builder()
        .setTitle(title)
        .addText(text)
        .setBrowsable(true)
        .setOnClickListener { onClick() }
        .apply { image?.let { setImage(it, Row.IMAGE_TYPE_ICON) } }
        .build()
}

/**
 * A row with no click listener; a null metric still yields a row, showing the unavailable text.
 */
internal fun metricRow(title: String, metric: CarMetric?): Row {
    return Row.Builder()
        .setTitle(title)
        .addText(formatMetric(metric))
        .build()
}

private fun formatMetric(metric: CarMetric?): String {
    // A null metric, a null value and UNAVAILABLE evidence all give one placeholder; past this
    // check, metric and its value are non-null.
    if (metric?.value == null || metric.evidence == CarEvidence.UNAVAILABLE) return "Indisponível"
    // Voltage is shown with one decimal place, everything else as whole numbers.
    val fractions = if (metric.unit == "V") 1 else 0
    // A new formatter is built per call because the fraction digits depend on the unit.
    val formatter = NumberFormat.getNumberInstance(PT_BR).apply {
        maximumFractionDigits = fractions
        minimumFractionDigits = fractions
    }
    // 12.6 with unit V and LIVE evidence gives "12,6 V · ao vivo"; 2350 with unit rpm gives "2.350
    // rpm", with the pt-BR grouping dot.
    return "${formatter.format(metric.value)} ${metric.unit} · ${metric.evidence.label()}"
}

/**
 * This is an exhaustive when, so a new CarEvidence value needs a branch here.
 */
internal fun CarEvidence.label(): String = when (this) {
    CarEvidence.LIVE -> "ao vivo"
    CarEvidence.HISTORICAL -> "histórico"
    CarEvidence.INFERRED -> "inferência"
    CarEvidence.UNAVAILABLE -> "indisponível"
}

internal fun CarEvidence.detailPrefix(): String = when (this) {
    CarEvidence.LIVE -> "Leitura ao vivo."
    CarEvidence.HISTORICAL -> "Registro histórico; não é uma leitura atual."
    CarEvidence.INFERRED -> "Inferência do VÆLON; confirme antes de agir."
    CarEvidence.UNAVAILABLE -> "Evidência atual indisponível."
}

/**
 * WAITING shows the connection label itself, while the other tones map to fixed status texts.
 */
internal fun CarExperienceState.healthSummary(): String = when (healthTone) {
    CarHealthTone.HEALTHY -> "Acompanhamento ativo"
    CarHealthTone.WARNING -> "Atenção recomendada"
    CarHealthTone.CRITICAL -> "Ação segura necessária"
    CarHealthTone.WAITING -> connectionLabel
}

/**
 * Speed appears only as a live reading with a value; otherwise the text depends only on the
 * connected flag.
 */
internal fun CarExperienceState.metricSummary(): String {
    val speed = metrics["speed"]
    return when {
        // toInt truncates, so 59.9 shows as 59 km/h.
        speed?.value != null && speed.evidence == CarEvidence.LIVE ->
            "${speed.value.toInt()} km/h · ao vivo"
        connected -> "Coletando dados da ECU"
        else -> "Aguardando OBDII"
    }
}

/**
 * Branch order matters: the lamp flag outranks code counts, so a live result with milOn true and 3
 * codes shows only the lamp text.
 */
internal fun CarExperienceState.diagnosticSummary(): String {
    val diagnostics = diagnostics ?: return "Ainda não consultado"
    return when {
        // The comparison is milOn == true, so a null flag falls through to the code checks.
        diagnostics.evidence == CarEvidence.LIVE && diagnostics.milOn == true -> "Luz da injeção ativa"
        diagnostics.evidence != CarEvidence.LIVE && diagnostics.milOn == true -> "Histórico · luz registrada"
        diagnostics.evidence == CarEvidence.LIVE && diagnostics.hasReportedCodes ->
            "${diagnostics.reportedCodeCount} código(s) · ao vivo"
        // Any non-live evidence with codes, UNAVAILABLE included, ends here, so "ECU não
        // respondeu" appears only when no codes are reported.
        diagnostics.hasReportedCodes ->
            "${diagnostics.reportedCodeCount} código(s) · ${diagnostics.evidence.label()}"
        diagnostics.evidence == CarEvidence.UNAVAILABLE -> "ECU não respondeu"
        else -> "Sem códigos · ${diagnostics.evidence.label()}"
    }
}

/**
 * Matching is on exact lowercase strings; any other value, including other casing, counts as
 * informative.
 */
internal fun CarAlert.severityLabel(): String = when (severity) {
    "critical" -> "Crítico"
    "warning" -> "Atenção"
    else -> "Informativo"
}

/**
 * A null stored snapshot counts as zero trips.
 */
internal fun recentTripSummary(state: CarExperienceState): String {
    val trips = state.stored?.recentTrips.orEmpty()
    return when {
        trips.isEmpty() -> "Nenhuma viagem sincronizada"
        else -> "${trips.size} disponíveis"
    }
}

internal fun maintenanceSummary(state: CarExperienceState): String {
    val maintenance = state.stored?.maintenance.orEmpty()
    // Scheduled items take precedence: with 2 scheduled among 5 records the text counts the 2, and
    // the total of 5 shows only when none is scheduled.
    val scheduled = maintenance.count { it.status == "scheduled" }
    return when {
        scheduled > 0 -> "$scheduled serviço(s) programado(s)"
        maintenance.isNotEmpty() -> "${maintenance.size} registro(s)"
        else -> "Nenhum registro sincronizado"
    }
}

internal fun formatTripHeadline(trip: CarTrip): String =
    "${formatDistance(trip.distanceKm)} · ${formatDuration(trip.durationMinutes)}"

internal fun formatDistance(value: Double): String {
    // Below 1 km the value turns into truncated metres: 0.4567 becomes 456 m.
    if (value < 1) return "${(value * 1000).toInt()} m"
    // At most one decimal and no minimum, so 12.0 prints as 12 km and 12.34 as 12,3 km.
    val formatter = NumberFormat.getNumberInstance(PT_BR).apply { maximumFractionDigits = 1 }
    return "${formatter.format(value)} km"
}

internal fun formatDuration(minutes: Double): String {
    // Fractions of a minute are dropped and negatives become 0: 135.8 gives 2h 15min, 120 gives
    // 2h, and 45 gives 45 min.
    val total = minutes.toInt().coerceAtLeast(0)
    val hours = total / 60
    val remaining = total % 60
    return when {
        hours > 0 && remaining > 0 -> "${hours}h ${remaining}min"
        hours > 0 -> "${hours}h"
        else -> "$remaining min"
    }
}

internal fun formatTimestamp(value: String?): String {
    if (value.isNullOrBlank()) return "horário indisponível"
    // Only strings that Instant.parse accepts are formatted, in the device time zone; a parse
    // failure gives the same placeholder as a blank value.
    return runCatching {
        Instant.parse(value)
            .atZone(ZoneId.systemDefault())
            .format(DATE_FORMAT)
    }.getOrDefault("horário indisponível")
}

/**
 * Only the first character is checked, case-sensitively, so an empty code or a lowercase letter
 * gets the generic label.
 */
internal fun codeCategory(code: String): String {
    return when (code.firstOrNull()) {
        'P' -> "Conjunto motriz · confirme a causa antes de qualquer reparo"
        'C' -> "Chassi · pode exigir scanner específico do fabricante"
        'B' -> "Carroceria · pode exigir scanner específico do fabricante"
        'U' -> "Rede de comunicação entre módulos"
        else -> "Código de diagnóstico"
    }
}

internal fun maintenanceSubtitle(item: CarMaintenance): String {
    val status = if (item.status == "scheduled") "Programado" else "Realizado"
    return "$status · ${formatDate(item.serviceDate)}"
}

/**
 * Sentences are joined with spaces: the status sentence always comes first, then the next date and
 * the odometer mark only when set, then the fixed closing note.
 */
internal fun maintenanceDetail(item: CarMaintenance): String {
    val lines = mutableListOf<String>()
    lines.add(
        if (item.status == "scheduled") {
            "Programado para ${formatDate(item.serviceDate)}."
        } else {
            "Realizado em ${formatDate(item.serviceDate)}."
        }
    )
    item.nextServiceDate?.let {
        lines.add("Próxima data: ${formatDate(it)}.")
    }
    item.nextServiceOdometerKm?.let {
        // The mark is truncated with no grouping, so 45000.9 shows as 45000 km.
        lines.add("Próximo marco: ${it.toInt()} km.")
    }
    lines.add("Edições ficam no celular para reduzir distrações.")
    return lines.joinToString(" ")
}

private fun formatDate(value: String?): String {
    if (value.isNullOrBlank()) return "data não informada"
    return runCatching {
        // Only values containing 'T' are parsed as instants; other strings, and instants that fail
        // to parse, are returned unchanged rather than as a placeholder.
        val instant = if (value.contains('T')) Instant.parse(value) else null
        instant?.atZone(ZoneId.systemDefault())?.format(DATE_ONLY_FORMAT) ?: value
    }.getOrDefault(value)
}
