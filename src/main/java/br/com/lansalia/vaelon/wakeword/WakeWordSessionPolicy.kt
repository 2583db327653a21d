package br.com.lansalia.vaelon.wakeword

internal object WakeWordSessionPolicy {
    /** Accepts only exact integral epoch seconds within JavaScript's safe-integer range. */
    fun requireExpiryEpochSeconds(value: Any?): Long {
        // Any Number type is accepted, so a Double like 1.7e9 passes while 1.5 is rejected below.
        val number = value as? Number
            ?: throw IllegalArgumentException("Validade da sessão ausente.")
        val epoch = number.toDouble()
        // Above 2^53 − 1 doubles no longer represent every integer, so larger values could not be
        // checked exactly.
        if (!epoch.isFinite() || epoch <= 0 || epoch % 1.0 != 0.0 || epoch > MAX_SAFE_INTEGER) {
            throw IllegalArgumentException("Validade da sessão inválida.")
        }
        val truncated = epoch.toLong()
        // Kotlin's standard numeric conversion saturates and truncates. Because `epoch` is a
        // mathematical integer at this point, a round trip proves the long preserves it exactly.
        if (truncated.toDouble() != epoch) {
            throw IllegalArgumentException("Validade da sessão excede a precisão suportada.")
        }
        return truncated
    }

    private const val MAX_SAFE_INTEGER = 9_007_199_254_740_991.0
}
