/*
 * Outcomes of combining one recognizer result's alternatives.
 */
package br.com.lansalia.vaelon.wakeword

enum class WakeWordRecognitionDecisionType { COMMAND, PROMPT_FOR_COMMAND, IGNORE }
