/*
 * Passes recognized transcripts to a single listener and keeps up to five commands while no
 * listener is attached. emit tags a transcript with a random id and the current instant. attach
 * first delivers the backlog and then installs the listener.
 */
package br.com.lansalia.vaelon.wakeword

import java.time.Instant
import java.util.ArrayDeque
import java.util.UUID

object WakeWordCommandBridge {

    private const val MAX_PENDING_COMMANDS = 5

    @Volatile
    private var listener: ((WakeWordNativeCommand) -> Unit)? = null
    private val pendingCommands = ArrayDeque<WakeWordNativeCommand>()

    fun attach(next: (WakeWordNativeCommand) -> Unit) {
        while (true) {
            // The listener stays null while draining, so commands emitted during delivery are
            // queued. The loop delivers them on the next pass, keeping their order, before the
            // listener goes live.
            val drained = synchronized(this) {
                listener = null
                if (pendingCommands.isEmpty()) {
                    listener = next
                    return
                }
                pendingCommands.toList().also { pendingCommands.clear() }
            }
            drained.forEach(next)
        }
    }

    fun detach() {
        synchronized(this) {
            listener = null
        }
    }

    fun emit(transcript: String) {
        emit(
            WakeWordNativeCommand(
                id = UUID.randomUUID().toString(),
                transcript = transcript,
                recognizedAt = Instant.now().toString(),
            ),
        )
    }

    internal fun emit(command: WakeWordNativeCommand) {
        val target = synchronized(this) {
            listener ?: run {
                // When five are already queued, a sixth command drops the oldest one.
                if (pendingCommands.size >= MAX_PENDING_COMMANDS) {
                    pendingCommands.removeFirst()
                }
                pendingCommands.addLast(command)
                return
            }
        }
        // The listener is called outside the lock, so a slow listener does not hold up other
        // emitters.
        target(command)
    }

    internal fun resetForTests() {
        synchronized(this) {
            listener = null
            pendingCommands.clear()
        }
    }
}
