package br.com.lansalia.vaelon.start

import org.json.JSONObject

/** A stand-in's part of the start: the script line kinds it serves and what it reports. */
interface StartExtension {
    /** The keys of the script lines that [run] carries out. */
    val kinds: Set<String>

    fun run(session: StartSession, command: JSONObject)

    /** Called as the session runs, to report what happened since (e.g. speech, playback). */
    fun drain(session: StartSession) = Unit
}
