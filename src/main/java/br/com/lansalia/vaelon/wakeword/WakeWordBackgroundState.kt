/*
 * Holds a process-wide flag, visible across threads, recording whether the app is active.
 */
package br.com.lansalia.vaelon.wakeword

object WakeWordBackgroundState {
    @Volatile
    private var appActive = false

    @JvmStatic
    fun setAppActive(active: Boolean) {
        appActive = active
    }

    internal fun isAppActive(): Boolean = appActive
}
