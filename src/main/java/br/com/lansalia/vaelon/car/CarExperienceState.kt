/*
 * Immutable snapshot of everything an in-car screen needs to draw: the stored experience plus live
 * connection, metrics, diagnostics, trip, notices, alerts and a health verdict.
 */
package br.com.lansalia.vaelon.car

/**
 * Snapshot único e imutável para renderização automotiva.
 */
data class CarExperienceState(
    val stored: StoredCarExperience?,
    val connected: Boolean,
    val phase: String,
    val connectionLabel: String,
    val deviceName: String?,
    val connectionError: String?,
    val metrics: Map<String, CarMetric>,
    val diagnostics: CarDiagnostics?,
    val activeTrip: CarTrip?,
    val notices: List<CarNotice>,
    val alerts: List<CarAlert>,
    val healthTone: CarHealthTone,
    val healthTitle: String,
    val healthMessage: String,
) {
    /**
     * Both flags read false when stored is null, so a missing snapshot counts as unauthenticated
     * and not set up.
     */
    val authenticated: Boolean
        get() = stored?.authenticated == true

    val setupComplete: Boolean
        get() = stored?.setupComplete == true

    /**
     * Falls back to a fixed label when there is no snapshot or no vehicle name.
     */
    val vehicleName: String
        get() = stored?.vehicleName ?: "Seu veículo"
}
