/*
 * A transcript with an id and recognition time, which the bridge fills with UUID and Instant
 * strings.
 */
package br.com.lansalia.vaelon.wakeword

data class WakeWordNativeCommand(
    val id: String,
    val transcript: String,
    val recognizedAt: String,
)
