/*
 * Runs the ELM327 identification handshake through a caller-supplied exchange function. It sends
 * an ATI probe, then an ATZ reset, a settle pause, ATE0 and up to two more ATI probes. Errors are
 * recorded instead of thrown until every step has been tried. The last recorded error then becomes
 * the final exception's message and cause.
 */
package br.com.lansalia.vaelon.obd

internal object ElmHandshake {
  private const val CONFIG_TIMEOUT_MS = 4000L
  private const val RESET_TIMEOUT_MS = 7000L
  private const val IDENTITY_TIMEOUT_MS = 5500L
  private const val RESET_SETTLE_MS = 900L
  private const val IDENTITY_RETRY_ATTEMPTS = 2
  private const val IDENTITY_RETRY_DELAY_MS = 350L
  private const val MIN_IDENTITY_LENGTH = 2

  fun identify(
    exchange: (String, Long) -> ElmFrame,
    sleep: (Long) -> Unit = { Thread.sleep(it) },
    onWake: () -> Unit = {}
  ): ElmFrame {
    // Each failing step later overwrites this.
    var failure: Throwable? = null

    // Try the direct identification exchange first, before waking the adapter.
    attemptIdentity(exchange).getOrCapture { failure = it }?.let { return it }

    onWake()
    var resetIdentity: ElmFrame? = null

    runCatching {
      exchange("ATZ", RESET_TIMEOUT_MS).also { response ->
        resetIdentity = response.takeIf(::isValidIdentity)
        if (resetIdentity == null) {
          // An ATZ reply without usable text counts as a failure, but the sequence still
          // continues.
          failure = IllegalStateException("ATZ não retornou a identificação do adaptador.")
        }
      }
    }
      .onFailure { failure = it }

    sleep(RESET_SETTLE_MS)

    runCatching { exchange("ATE0", CONFIG_TIMEOUT_MS) }
      .onFailure { failure = it }

    repeat(IDENTITY_RETRY_ATTEMPTS) { attempt ->
      attemptIdentity(exchange).getOrCapture { failure = it }?.let { return it }
      if (attempt + 1 < IDENTITY_RETRY_ATTEMPTS) {
        // With two attempts, only one 350 ms pause runs, after the first retry, and none follows
        // the last.
        sleep((attempt + 1) * IDENTITY_RETRY_DELAY_MS)
      }
    }

    // Fall back to the ATZ response only after the ATI attempts fail.
    resetIdentity?.let { return it }

    throw IllegalStateException(
      failure?.message ?: "O adaptador não respondeu ao handshake ELM327 após a tentativa de despertar.",
      failure
    )
  }

  private fun attemptIdentity(exchange: (String, Long) -> ElmFrame): Result<ElmFrame> =
    runCatching { exchange("ATI", IDENTITY_TIMEOUT_MS) }
      .mapCatching { frame ->
        if (!isValidIdentity(frame)) {
          throw IllegalStateException("ATI não retornou uma identidade ELM327 válida.")
        }
        frame
      }

  fun isValidIdentity(frame: ElmFrame): Boolean {
    // Needs status "ok" and at least two characters of text, as extracted by
    // ElmProtocol.responseText.
    return frame.status == "ok" && ElmProtocol.responseText(frame).length >= MIN_IDENTITY_LENGTH
  }

  /**
   * Returns the frame on success. On failure it passes the error to the callback and yields null
   * so the handshake can go on.
   */
  private inline fun Result<ElmFrame>.getOrCapture(onFailure: (Throwable) -> Unit): ElmFrame? =
    fold(
      onSuccess = { it },
      onFailure = {
        onFailure(it)
        null
      }
    )
}
