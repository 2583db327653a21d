package br.com.lansalia.vaelon.update

/**
 * Masking keeps negative bytes positive, so -1 prints as "FF", uppercase like normalizeSha256.
 */
private fun ByteArray.toHex(): String = joinToString(separator = "") { byte ->
    String.format("%02X", byte.toInt() and 0xFF)
}
