/*
 * Immutable record of one car notice, with its text and supporting evidence.
 */
package br.com.lansalia.vaelon.car

data class CarNotice(
    val id: String,
    val title: String,
    val message: String,
    val severity: String,
    val occurredAt: String?,
    val evidence: CarEvidence,
)
