/*
 * A message-less exception type, identified only by its class.
 */
package br.com.lansalia.vaelon.wakeword

internal class WakeWordAuthenticationException : Exception()
