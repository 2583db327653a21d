/*
 * Defines the transport contract for talking to an ELM-style OBD adapter. A caller connects by
 * address, selects and validates a working channel, exchanges commands (default timeout 5,500 ms),
 * and finally closes it; an inventory describes the exposed service and characteristics.
 */
package br.com.lansalia.vaelon.obd

import com.getcapacitor.JSArray

internal interface ElmChannel {
  val transport: String
  val deviceAddress: String?
  val serviceUuid: String?
  val writeUuid: String?
  val notifyUuid: String?

  val isSupported: Boolean
  val isConnected: Boolean
  @Throws(InterruptedException::class)
  fun connectAndDiscover(address: String, autoConnect: Boolean = false)
  fun deviceName(): String
  fun inventory(): JSArray
  fun candidateCount(): Int
  fun selectWorkingChannel(
    knownServiceUuid: String?,
    knownWriteUuid: String?,
    knownNotifyUuid: String?,
    progress: (String) -> Unit,
  ): ElmFrame
  fun exchange(commandValue: String, timeoutMs: Long = 5_500L): ElmFrame
  fun close()
}
