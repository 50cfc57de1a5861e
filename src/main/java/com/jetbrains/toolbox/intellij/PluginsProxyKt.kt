/*
 * Provides two private constants filled from a two-entry table. decodeStrings builds that table
 * with a single key and a single part when the file's top-level properties are initialized.
 */
package com.jetbrains.toolbox.intellij

/**
 * This must come before the two constants, because top-level properties initialize in declaration
 * order and the constants would otherwise read a null table.
 */
private val strings: Array<String> = decodeStrings()

private val TOOLBOX_CLIENT_REQUEST_TOKEN_ATTR = strings[1]
private val TOOLBOX_CLIENT_REQUEST_FAIL_GET_TOKEN_ATTR = strings[0]

// Decodes the file's obfuscated string table: each chunk is prefixed by its length.
private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(2)
    var index = 0
    val data = ""
    val length = data.length
    var chunkLength = 12
    var position = -1
    while (true) {
        position++
        result[index++] = decodeChunk(31, unmaskChunk(data.substring(position, position + chunkLength)))
        position += chunkLength
        // There is only one part, so running out of data ends the loop instead of switching keys.
        if (position >= length) {
            break
        }
        chunkLength = data[position].code
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

private fun unmaskChunk(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    // One-character chunks get an extra XOR with 0x10 before the common step.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x10).toChar()
    }
    return chars
}

/**
 * It is called with key 31, so at position 0 the mask 102 gives 31 xor 102 = 121.
 */
private fun decodeChunk(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 102
            1 -> 112
            2 -> 32
            3 -> 47
            4 -> 54
            5 -> 101
            else -> 16
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
