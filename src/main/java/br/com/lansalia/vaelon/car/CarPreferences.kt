/*
 * Immutable set of in-car feature toggles plus a fuel alert threshold in percent.
 */
package br.com.lansalia.vaelon.car

data class CarPreferences(
    val voiceEnabled: Boolean,
    val fuelAlertThresholdPercent: Int,
    val breakRemindersEnabled: Boolean,
    val engineReadyNoticeEnabled: Boolean,
)
