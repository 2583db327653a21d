/*
 * Sources a reading's data may come from; the parser assigns only LIVE or UNAVAILABLE.
 */
package br.com.lansalia.vaelon.car

enum class CarEvidence {
    LIVE,
    HISTORICAL,
    INFERRED,
    UNAVAILABLE,
}
