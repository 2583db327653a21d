/*
 * Defensive readers turn optional or malformed JSON fields into trimmed, length-capped, finite or
 * strictly typed Kotlin values. They return null or an empty list instead of throwing, so callers
 * can parse partial snapshots.
 */
package br.com.lansalia.vaelon.car

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.nullableString(key: String, maxLength: Int = 360): String? =
    if (has(key) && !isNull(key))
        /**
         * Trimming happens before the cap, so the limit counts only visible text. A value that is
         * blank after trimming becomes null, never an empty string.
         */
        optString(key).trim().take(maxLength)
            .takeIf { it.isNotBlank() }
    else null

internal fun JSONObject.nullableDouble(key: String): Double? =
    if (has(key) && !isNull(key)) {
        // Numeric strings such as "12.5" are accepted. NaN and infinities are turned into null by
        // the finiteness check.
        when (val value = opt(key)) {
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull()
            else -> null
        }?.takeIf { it.isFinite() }
    } else null

/**
 * Only a real JSON boolean counts, so the string "true" yields null.
 */
internal fun JSONObject.nullableBoolean(key: String): Boolean? =
    if (has(key) && !isNull(key) && opt(key) is Boolean) optBoolean(key) else null

internal fun JSONArray?.objects(): List<JSONObject> =
    buildList {
        for (index in 0 until (this@objects?.length() ?: 0)) {
            // Entries that are not objects are skipped silently. A null array gives an empty list.
            this@objects?.optJSONObject(index)?.let(::add)
        }
    }

/**
 * Duplicates are removed before the limit, so the limit counts distinct values in first-seen
 * order.
 */
internal fun JSONArray?.strings(limit: Int, maxLength: Int = 240): List<String> =
    if (this == null) emptyList() else buildList {
        for (index in 0 until this@strings.length()) {
            this@strings.optString(index)
                ?.trim()
                ?.take(maxLength)
                ?.takeIf { it.isNotBlank() }
                ?.let(::add)
        }
    }.distinct().take(limit)

// Keeps only well-formed OBD-II trouble codes (e.g. P0301).
internal fun JSONArray?.diagnosticCodes(limit: Int): List<String> =
    strings(limit * 2, maxLength = 8)
        .map { it.uppercase() }
        .filter { it.matches(Regex("^[PCBU][0-3][0-9A-F]{3}$")) }
        .distinct()
        .take(limit)
