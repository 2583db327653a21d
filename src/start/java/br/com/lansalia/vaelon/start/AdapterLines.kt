package br.com.lansalia.vaelon.start

import br.com.lansalia.vaelon.stubs.Elm327Adapter
import org.json.JSONObject

/** {"adapter":{...}}: the ELM327 adapter stand-in, paired (or its vehicle's values changed). */
object AdapterLines : StartExtension {
    override val kinds = setOf("adapter")

    override fun run(session: StartSession, command: JSONObject) =
        Elm327Adapter.install(session.app, command.getJSONObject("adapter"))
}
