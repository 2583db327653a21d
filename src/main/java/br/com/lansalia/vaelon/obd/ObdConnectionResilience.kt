package br.com.lansalia.vaelon.obd

internal object ObdConnectionResilience {
  /**
   * The same vehicle by capabilities: equal adapter protocol number and equal mode 01 and mode 09
   * PID sets, the fields the capability signature hashes.
   */
  fun matchesCapabilityProfile(
    knownProtocolNumber: String?,
    knownMode01Pids: List<String>,
    knownMode09Pids: List<String>,
    currentProtocolNumber: String?,
    currentMode01Pids: List<String>,
    currentMode09Pids: List<String>
  ): Boolean =
    knownProtocolNumber.orEmpty() == currentProtocolNumber.orEmpty() &&
      knownMode01Pids.toSet() == currentMode01Pids.toSet() &&
      knownMode09Pids.toSet() == currentMode09Pids.toSet()
}
