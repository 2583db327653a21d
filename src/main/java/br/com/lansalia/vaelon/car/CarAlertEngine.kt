/*
 * Derives the car alert list from a CarExperienceState and summarizes it into a health tone with a
 * title and message. evaluate uses only metrics marked LIVE for its threshold rules, adds
 * diagnostics, break-reminder and notice alerts, then dedupes by id, sorts by severity and
 * evidence rank and caps the list at twelve. health is meant to receive that sorted list and picks
 * the first live alert, so callers should run evaluate first and pass its result.
 */
package br.com.lansalia.vaelon.car

internal object CarAlertEngine {
    fun evaluate(state: CarExperienceState): List<CarAlert> {
        val alerts = mutableListOf<CarAlert>()
        // Each reading is null when the metric is missing or not LIVE, so stale values never
        // trigger a threshold alert.
        val coolant = state.liveValue("coolantTemperature")
        val battery = state.liveValue("batteryVoltage")
        val fuel = state.liveValue("fuelLevel")
        val rpm = state.liveValue("rpm")

        // Only the first matching branch fires: 106.0 yields coolant-critical alone, 103.0 yields
        // coolant-warning, and 101.9 yields nothing.
        when {
            coolant != null && coolant >= 105.0 -> alerts += CarAlert(
                id = "coolant-critical",
                title = "Temperatura crítica",
                message = "Reduza com segurança. Se continuar subindo, pare em local seguro e desligue o motor.",
                severity = "critical",
                evidence = CarEvidence.LIVE
            )

            coolant != null && coolant >= 102.0 -> alerts += CarAlert(
                id = "coolant-warning",
                title = "Temperatura elevada",
                message = "Conduza com moderação e acompanhe a temperatura do motor.",
                severity = "warning",
                evidence = CarEvidence.LIVE
            )
        }

        // Requires the engine to be turning (rpm at least 400): 12.0 V at 800 rpm alerts, while a
        // missing rpm suppresses the alert.
        if (battery != null && battery < 12.2 && rpm != null && rpm >= 400.0) {
            alerts += CarAlert(
                id = "battery-low",
                title = "Tensão de bateria baixa",
                message = "A tensão está abaixo da faixa esperada para o veículo ligado.",
                severity = "warning",
                evidence = CarEvidence.LIVE
            )
        }

        // Defaults to 20 when stored state or preferences are null; the comparison is inclusive,
        // so a 20.0% reading with the default alerts.
        val fuelThreshold = state.stored?.preferences?.fuelAlertThresholdPercent ?: 20
        if (fuel != null && fuel <= fuelThreshold) {
            alerts += CarAlert(
                id = "fuel-low",
                title = "Combustível baixo",
                message = "Nível em ${fuel.toInt()}%. Planeje um abastecimento seguro.",
                severity = "warning",
                evidence = CarEvidence.LIVE
            )
        }

        state.diagnostics?.let { diagnostics ->
            if (diagnostics.milOn == true || diagnostics.hasReportedCodes) {
                alerts += CarAlert(
                    id = "diagnostics",
                    title = "Diagnóstico requer atenção",
                    message = diagnosticMessage(diagnostics),
                    severity = if (diagnostics.evidence == CarEvidence.LIVE &&
                        diagnostics.milOn == true
                    ) "critical" else "warning",
                    evidence = diagnostics.evidence
                )
            }
        }

        val activeTrip = state.activeTrip
        // Break reminders are off unless the preference is explicitly true; a 125.7-minute trip
        // shows as 125 in the message.
        val breakRemindersEnabled = state.stored?.preferences?.breakRemindersEnabled ?: false
        if (breakRemindersEnabled && activeTrip != null && activeTrip.durationMinutes >= 120.0) {
            alerts += CarAlert(
                id = "break-reminder",
                title = "Pausa recomendada",
                message = "Você dirige há ${activeTrip.durationMinutes.toInt()} minutos. Pare quando encontrar um local seguro.",
                severity = "info",
                evidence = CarEvidence.LIVE
            )
        }

        state.notices.forEach { notice ->
            alerts += CarAlert(
                id = notice.id,
                title = notice.title,
                message = notice.message,
                severity = if (notice.evidence == CarEvidence.LIVE) notice.severity else "warning",
                evidence = notice.evidence
            )
        }
        // distinctBy keeps the first alert per id, so a notice that reuses a built-in id is
        // dropped; the stable sort orders critical, then warning, then anything else, and breaks
        // ties by evidence rank.
        return alerts
            .distinctBy { it.id }
            .sortedWith(compareBy<CarAlert> { it.severity.severityRank() }.thenBy { it.evidence.rank() })
            .take(12)
    }

    /**
     * Picks the tone by priority: a critical live alert, then a warning live alert, then any
     * historical or inferred alert, then live metrics while connected, and otherwise a waiting
     * state that depends on login and setup.
     */
    fun health(
        state: CarExperienceState,
        alerts: List<CarAlert>
    ): Triple<CarHealthTone, String, String> {
        // Taking the first match relies on the list order; with evaluate's sorting this is the
        // most severe live alert, and a live info alert falls through to the later checks.
        val live = alerts.firstOrNull { it.evidence == CarEvidence.LIVE }
        val history = alerts.firstOrNull {
            it.evidence == CarEvidence.HISTORICAL || it.evidence == CarEvidence.INFERRED
        }

        if (live?.severity == "critical") {
            return Triple(CarHealthTone.CRITICAL, live.title, live.message)
        }

        if (live?.severity == "warning") {
            return Triple(CarHealthTone.WARNING, "Atenção recomendada", live.message)
        }

        if (history != null) {
            return Triple(
                CarHealthTone.WARNING,
                "Registros para revisar",
                "Há informações históricas ou inferidas para consultar; elas não representam uma leitura atual."
            )
        }

        if (state.connected && state.metrics.values.any { it.evidence == CarEvidence.LIVE }) {
            return Triple(
                CarHealthTone.HEALTHY,
                "Veículo acompanhado",
                "Os dados disponíveis estão dentro das faixas monitoradas."
            )
        }

        return if (state.authenticated && state.setupComplete) {
            Triple(
                CarHealthTone.WAITING,
                "Aguardando dados ao vivo",
                "Conecte o OBDII para o VÆLON avaliar o estado atual."
            )
        } else {
            Triple(
                CarHealthTone.WAITING,
                "Finalize no celular",
                "Entre, identifique o veículo e conclua as permissões antes de dirigir."
            )
        }
    }

    private fun CarExperienceState.liveValue(key: String): Double? = metrics[key]
        ?.takeIf { it.evidence == CarEvidence.LIVE }
        ?.value

    /**
     * Branch order matters: with the lamp on, a non-empty code list wins over the reported count,
     * so milOn true with no codes returned and reportedCodeCount 3 gives the second message.
     */
    private fun diagnosticMessage(diagnostics: CarDiagnostics): String {
        val confirmed = diagnostics.allCodes.size
        val reported = diagnostics.reportedCodeCount
        return when {
            diagnostics.milOn == true && confirmed > 0 ->
                "Luz da injeção ativa e $confirmed código(s) retornado(s). Consulte os detalhes."

            diagnostics.milOn == true && reported > 0 ->
                "Luz da injeção ativa e $reported código(s) confirmado(s); a ECU não devolveu a lista completa."

            diagnostics.milOn == true ->
                "A luz da injeção está ativa. Faça uma leitura somente de diagnóstico."

            confirmed > 0 ->
                "$confirmed código(s) de diagnóstico disponível(is) para consulta."

            reported > 0 ->
                "A ECU informou $reported código(s) confirmado(s), mas não devolveu os identificadores."

            else -> "Há evidência de diagnóstico que merece revisão."
        }
    }

    /**
     * Case-insensitive; any unknown severity, including info, ranks after warning.
     */
    private fun String.severityRank() = when (lowercase()) {
        "critical" -> 0
        "warning" -> 1
        else -> 2
    }

    private fun CarEvidence.rank() = when (this) {
        CarEvidence.LIVE -> 0
        CarEvidence.HISTORICAL -> 1
        CarEvidence.INFERRED -> 2
        CarEvidence.UNAVAILABLE -> 3
    }
}
