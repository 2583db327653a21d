@file:JvmName("WakeWordServiceKt")

package br.com.lansalia.vaelon.wakeword

import kotlin.ranges.coerceIn

/**
 * Int.MIN_VALUE marks voices that are not installed or not Portuguese. Example: installed pt-BR
 * "neural" voice, quality 400, latency 100, offline: 200 + 80 + 40 + 16 = 336.
 */
fun wakeWordVoiceScore(voice: WakeWordVoiceCandidate): Int {
    val lang = voice.languageTag.replace('_','-').lowercase(java.util.Locale.ROOT)
    if (!voice.installed || !lang.startsWith("pt")) return Int.MIN_VALUE
    var s = if (lang == "pt-br") 200 else 100
    if (Regex("\\b(natural|neural|premium|enhanced|online|google|microsoft)\\b", RegexOption.IGNORE_CASE).containsMatchIn(voice.name)) s += 80
    if (Regex("\\b(compact(?:o|a)?|robot(?:ic[oa])?|espeak)\\b", RegexOption.IGNORE_CASE).containsMatchIn(voice.name)) s -= 60
    s += voice.quality.coerceIn(0, 500) / 10
    s += (500 - voice.latency.coerceIn(0, 500)) / 25
    if (voice.requiresNetwork) s -= 12
    return s
}
/**
 * Null when the list is empty or even the best voice is unusable.
 */
fun selectWakeWordVoice(voices: Collection<WakeWordVoiceCandidate>): WakeWordVoiceCandidate? =
    voices.maxByOrNull(::wakeWordVoiceScore)?.takeIf { wakeWordVoiceScore(it) != Int.MIN_VALUE }
