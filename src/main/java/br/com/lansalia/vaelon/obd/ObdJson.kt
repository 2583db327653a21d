package br.com.lansalia.vaelon.obd

import com.getcapacitor.JSArray
import org.json.JSONObject

/**
 * Absent, JSON null or blank values read as null.
 */
internal fun optStringOrNull(json: JSONObject, key: String): String? =
  if (json.isNull(key)) null else json.optString(key).takeIf { it.isNotBlank() }

/**
 * The string entries of the array under key; a missing array gives an empty list.
 */
internal fun stringList(json: JSONObject, key: String): List<String> {
  val array = json.optJSONArray(key) ?: return emptyList()
  return (0 until array.length()).mapNotNull { index -> array.optString(index).takeIf { it.isNotBlank() } }
}

/**
 * A serialize-and-parse copy of the array under key, so the copy shares nothing with json. A
 * missing array gives an empty one.
 */
internal fun arrayCopy(json: JSONObject, key: String): JSArray =
  json.optJSONArray(key)?.let { JSArray(it.toString()) } ?: JSArray()

/**
 * A null value is written as JSONObject.NULL, so the key is always present.
 */
internal fun JSONObject.putNullable(key: String, value: Any?): JSONObject =
  put(key, value ?: JSONObject.NULL)
