package br.com.lansalia.vaelon.car

import java.time.Instant
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

/**
 * Sinalização leve entre a camada Android (Bluetooth/OBD) e a superfície Android Auto.
 */
object CarExperienceSignals {

    private val listeners = CopyOnWriteArraySet<() -> Unit>()
    private val activeHosts = AtomicInteger(0)

    @Volatile private var obdRuntimeState: ObdRuntimeState? = null
    @Volatile private var connectedSince: Instant? = null

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    fun dataChanged() {
        // Each listener runs in runCatching, so one that throws is skipped and the rest still run.
        // The copy-on-write set lets a listener remove itself during the loop.
        listeners.forEach { listener ->
            runCatching { listener() }
        }
    }

    /**
     * Atualiza o estado OBD corrente e registra o instante em que a conexão foi estabelecida.
     */
    fun updateObdState(state: ObdRuntimeState) {
        val previous = obdRuntimeState
        // Set only when the state moves from disconnected, or no state at all, to connected. It
        // keeps the same instant while connected and clears on disconnect.
        connectedSince = when {
            state.connected && (previous == null || !previous.connected) -> Instant.now()
            state.connected -> connectedSince
            else -> null
        }
        obdRuntimeState = state
        dataChanged()
    }

    fun currentObdState(): ObdRuntimeState? = obdRuntimeState

    fun currentConnectionStartedAt(): Instant? = connectedSince

    /** Contabiliza os hosts automotivos ativos. */
    fun hostStarted() {
        activeHosts.incrementAndGet()
        dataChanged()
    }

    fun hostStopped() {
        // Clamped at zero, so an extra hostStopped cannot leave the count at -1, where the next
        // hostStarted would give 0 and read as inactive.
        activeHosts.updateAndGet { value -> (value - 1).coerceAtLeast(0) }
        dataChanged()
    }

    fun isCarHostActive(): Boolean = activeHosts.get() > 0
}
