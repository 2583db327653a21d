/*
 * Passes a background result signal to one registered listener; an emit with no listener sets a
 * pending flag, which the next attach clears and replays once.
 */
package br.com.lansalia.vaelon.wakeword

object WakeWordBackgroundResultBridge {
    @Volatile
    private var listener: (() -> Unit)? = null

    private var pending = false

    fun attach(next: () -> Unit) {
        val shouldReplay = synchronized(this) {
            listener = next
            pending.also { pending = false }
        }
        if (shouldReplay) next()
    }

    fun detach() {
        synchronized(this) {
            listener = null
        }
    }

    fun emit() {
        val current = synchronized(this) {
            listener ?: run {
                pending = true
                null
            }
        }
        // Called after the lock is released.
        current?.invoke()
    }
}
