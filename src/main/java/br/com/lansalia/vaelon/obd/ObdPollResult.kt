/*
 * Holds one stored reading's row id, command, capture time, optional value and unit.
 */
package br.com.lansalia.vaelon.obd

internal data class ObdPollResult(
  val rowId: Long,
  val command: String,
  val capturedAt: String,
  val metricValue: Double?,
  val metricUnit: String?
)
