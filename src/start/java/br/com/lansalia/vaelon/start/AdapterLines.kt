package br.com.lansalia.vaelon.start

import br.com.lansalia.vaelon.stubs.Elm327Adapter
import org.json.JSONObject

/**
 * {"adapter":{...}}: the ELM327 adapter stand-in, paired (or its vehicle's values changed);
 * {"adapter":{"drop":true}}: its Bluetooth link breaks once.
 */
object AdapterLines : StartExtension {
    override val kinds = setOf("adapter")

    override fun run(session: StartSession, command: JSONObject) {
        val spec = command.getJSONObject("adapter")
        if (spec.optBoolean("drop")) Elm327Adapter.drop() else Elm327Adapter.install(session.app, spec)
    }
}
