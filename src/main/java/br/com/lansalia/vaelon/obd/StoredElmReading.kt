/*
 * Pairs an ElmFrame with the capturedAt text stored alongside it.
 */
package br.com.lansalia.vaelon.obd

internal data class StoredElmReading(
  val capturedAt: String,
  val frame: ElmFrame
)
