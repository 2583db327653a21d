/*
 * Tracks whether a command is expected after the wake word, and the silence deadline for it. All
 * times come from the caller's clock in milliseconds.
 */
package br.com.lansalia.vaelon.wakeword

internal class WakeWordConversationState {
    var awaitingCommand: Boolean = false
        private set

    private var silenceDeadlineMs: Long? = null
    private var speechDetected = false

    fun requestCommand() {
        awaitingCommand = true
        speechDetected = false
        silenceDeadlineMs = null
    }

    fun commandRecognizerReady(nowMs: Long): Long? {
        if (!awaitingCommand) return null
        speechDetected = false
        // The deadline is set on the first ready call and kept by later ones. Ready at 1000 gives
        // a deadline of 6000 and returns 5000; ready again at 4000 returns 2000.
        val deadline = silenceDeadlineMs ?: (nowMs + WAKE_WORD_COMMAND_SILENCE_TIMEOUT_MS)
            .also { silenceDeadlineMs = it }
        return (deadline - nowMs).coerceAtLeast(0)
    }

    fun speechStarted() {
        if (!awaitingCommand) return
        speechDetected = true
        // Clearing the deadline means the next ready call after speech starts a fresh 5000 ms
        // window.
        silenceDeadlineMs = null
    }

    fun remainingSilentWindow(nowMs: Long): Long? {
        if (!awaitingCommand || speechDetected) return null
        return silenceDeadlineMs?.minus(nowMs)?.takeIf { it > 0 }
    }

    fun expireIfSilent(): Boolean {
        if (!awaitingCommand || speechDetected) return false
        closeCommandWindow()
        return true
    }

    fun closeCommandWindow(): Boolean {
        val wasAwaiting = awaitingCommand
        awaitingCommand = false
        speechDetected = false
        silenceDeadlineMs = null
        return wasAwaiting
    }
}

internal const val WAKE_WORD_COMMAND_SILENCE_TIMEOUT_MS = 5_000L
