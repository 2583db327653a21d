/*
 * Immutable value describing one voice option's language, quality, latency and availability.
 */
package br.com.lansalia.vaelon.wakeword

data class WakeWordVoiceCandidate(
  val name: String,
  val languageTag: String,
  val quality: Int,
  val latency: Int,
  val requiresNetwork: Boolean,
  val installed: Boolean
)
