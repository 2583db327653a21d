package br.com.lansalia.vaelon.obd

/**
 * Pairs an action on a VaelonObdService with a reject callback taking a string.
 */
internal data class PendingServiceAction(
  val block: (VaelonObdService) -> Unit,
  val reject: (String) -> Unit
)
