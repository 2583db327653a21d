/*
 * Holds one adapter reply as its raw text, split lines, payload lines and a status string, and
 * converts it to a Capacitor JSObject.
 */
package br.com.lansalia.vaelon.obd

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject

data class ElmFrame(
  val raw: String,
  val lines: List<String>,
  val payloadLines: List<String>,
  val status: String
) {
  fun toJson(command: String, capturedAt: String? = null, rowId: Long? = null): JSObject =
    JSObject().apply {
      put("command", command)
      put("raw", raw)
      put("lines", JSArray(lines))
      put("payloadLines", JSArray(payloadLines))
      put("status", status)
      // The optional keys are left out entirely instead of being written as null.
      if (capturedAt != null) put("capturedAt", capturedAt)
      if (rowId != null) put("rowId", rowId)
    }
}
