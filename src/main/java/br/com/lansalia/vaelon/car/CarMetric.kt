/*
 * One sampled reading whose value and sample time may be absent.
 */
package br.com.lansalia.vaelon.car

data class CarMetric(
    val value: Double?,
    val unit: String,
    val sampledAt: String?,
    val evidence: CarEvidence,
)
