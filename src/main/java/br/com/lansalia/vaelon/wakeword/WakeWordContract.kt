/*
 * Holds the wake word, the reply texts, the question phrase built from the wake word, and a 5000
 * ms command window.
 */
package br.com.lansalia.vaelon.wakeword

internal object WakeWordContract {
    const val WAKE_WORD = "Cortana"
    const val ACKNOWLEDGEMENT = "Estou ouvindo. Pode falar."
    const val PROCESSING_ACKNOWLEDGEMENT = "Certo. Um momento."
    const val PRIMARY_PHRASE = "$WAKE_WORD, você está acordada?"
    const val COMMAND_WINDOW_MS = 5_000L

    /**
     * Lowercase spellings of WAKE_WORD that the parser accepts.
     */
    val ALIASES: List<String> = listOf(
        "cortana",
        "kortana",
        "cortanna",
    )
}
