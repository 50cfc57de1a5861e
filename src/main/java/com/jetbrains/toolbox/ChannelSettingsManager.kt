/*
 * Derives settingsFileName once, at file initialization, by masking and decoding a packed string
 * with key 121.
 */
package com.jetbrains.toolbox

val settingsFileName: String = decodeFileName(121, maskFileName(""))

private fun maskFileName(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 2).toChar()
    }
    return chars
}

private fun decodeFileName(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The salt repeats every seven chars, so index 7 reuses salt 28.
        val salt = when (index % 7) {
            0 -> 28
            1 -> 2
            2 -> 4
            3 -> 91
            4 -> 108
            5 -> 107
            else -> 2
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
}
