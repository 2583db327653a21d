@file:JvmName("WakeWordConversationStateKt")

package br.com.lansalia.vaelon.wakeword

/**
 * Silence allowed after the recognizer is ready before the command window expires.
 */
internal const val WAKE_WORD_COMMAND_SILENCE_TIMEOUT_MS = 5_000L
