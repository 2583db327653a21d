/*
 * Plain OBD connection snapshot: connected flag, phase, optional device name and error.
 */
package br.com.lansalia.vaelon.car

data class ObdRuntimeState(
    val connected: Boolean,
    val phase: String,
    val deviceName: String?,
    val error: String?,
)
