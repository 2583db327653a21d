/*
 * Represents the result of a location request: either a captured device location or a failure
 * reason.
 */
package br.com.lansalia.vaelon.location

sealed interface CurrentLocationCapture {
  data class Success(val location: CurrentDeviceLocation) : CurrentLocationCapture

  data class Failure(val reason: CurrentLocationFailure) : CurrentLocationCapture
}
