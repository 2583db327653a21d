/*
 * Holds answer text plus optional MP3 bytes, which default to null.
 */
package br.com.lansalia.vaelon.wakeword

internal data class WakeWordBackgroundAnswer(
    val text: String,
    val audioMp3: ByteArray? = null
)
