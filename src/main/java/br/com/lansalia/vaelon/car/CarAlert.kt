/*
 * Immutable alert record carrying display text, a severity string and its evidence source.
 */
package br.com.lansalia.vaelon.car

data class CarAlert(
    val id: String,
    val title: String,
    val message: String,
    val severity: String,
    val evidence: CarEvidence
)
