/*
 * Holds one diagnostics reading and derives a merged, deduplicated code list capped at 24, plus a
 * count that reconciles the confirmed tally with the codes actually returned.
 */
package br.com.lansalia.vaelon.car

data class CarDiagnostics(
    val capturedAt: String?,
    val milOn: Boolean?,
    val confirmedDtcCount: Int?,
    val storedCodes: List<String>,
    val pendingCodes: List<String>,
    val permanentCodes: List<String>,
    val evidence: CarEvidence,
) {
    val allCodes: List<String>
        get() = (storedCodes + pendingCodes + permanentCodes).distinct().take(MAX_DIAGNOSTIC_CODES)

    val hasReportedCodes: Boolean
        get() = confirmedDtcCount?.let { it > 0 } == true || allCodes.isNotEmpty()

    /**
     * A confirmed count of 3 with 5 listed codes gives 5.
     */
    val reportedCodeCount: Int
        get() = maxOf(confirmedDtcCount ?: 0, allCodes.size)

    companion object {
        private const val MAX_DIAGNOSTIC_CODES = 24
    }
}
