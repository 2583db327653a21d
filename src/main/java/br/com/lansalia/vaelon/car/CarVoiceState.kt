/*
 * Immutable voice snapshot that CarVoiceController.state() builds and the voice screen renders.
 */
package br.com.lansalia.vaelon.car

data class CarVoiceState(
    val available: Boolean,
    val active: Boolean,
    val listening: Boolean,
    val backgroundReady: Boolean,
    val permissionReady: Boolean,
    val message: String,
)
