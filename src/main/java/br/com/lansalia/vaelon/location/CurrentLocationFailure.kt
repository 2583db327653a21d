/*
 * Lists the four reasons a current-location request can fail.
 */
package br.com.lansalia.vaelon.location

enum class CurrentLocationFailure {
  PERMISSION_DENIED,
  SERVICES_DISABLED,
  TIMEOUT,
  UNAVAILABLE
}
