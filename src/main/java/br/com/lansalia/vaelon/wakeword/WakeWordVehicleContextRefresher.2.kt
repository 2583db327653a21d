package br.com.lansalia.vaelon.wakeword

import java.time.Duration
import java.time.Instant

internal fun wakeWordLocationIsUsable(
  timestamp: String?,
  accuracyMeters: Double,
  now: Instant = Instant.now()
): Boolean {
  // Null or malformed timestamps make parse throw, so they are rejected.
  val capturedAt = runCatching { Instant.parse(timestamp) }.getOrNull() ?: return false
  val ageMillis = Duration.between(capturedAt, now)
  // Timestamps in the future give a negative age and fail.
  return ageMillis >= Duration.ZERO &&
    ageMillis <= Duration.ofMinutes(2L) &&
    accuracyMeters.isFinite() &&
    accuracyMeters >= 0 &&
    accuracyMeters <= 1000.0
}
