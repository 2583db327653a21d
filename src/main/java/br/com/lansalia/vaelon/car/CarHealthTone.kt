/*
 * Four tones that classify the vehicle health summary.
 */
package br.com.lansalia.vaelon.car

enum class CarHealthTone {
    HEALTHY,
    WARNING,
    CRITICAL,
    WAITING
}
