@file:JvmName("CarExperienceRepositoryKt")

package br.com.lansalia.vaelon.car

/**
 * A null receiver counts as false.
 */
internal fun Boolean?.orFalse(): Boolean = this == true
