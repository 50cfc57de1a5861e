/*
 * Defines two events, Url and Token, that record a method. Each holds one entry whose name is slot
 * 0 of a decoded three-entry table and whose value is slot 2 for Url or slot 1 for Token. Its
 * chunk helpers match those in the other files except for the single-char mask and the mask table.
 */
package com.jetbrains.toolbox.analytics

private fun String.toCharBuffer(): CharArray {
    val chars = toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x41).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 56
            1 -> 25
            2 -> 58
            3 -> 104
            4 -> 70
            5 -> 56
            else -> 65
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

// Decodes a blob of chunks into the array starting at start; every chunk after the first is preceded by a char holding its length
private fun decodeChunks(encoded: String, firstSize: Int, key: Int, into: Array<String?>, start: Int): Int {
    var count = start
    var size = firstSize
    var index = -1
    while (true) {
        index++
        into[count++] = decodeString(key, encoded.substring(index, index + size).toCharBuffer())
        index += size
        if (index >= encoded.length) {
            return count
        }
        size = encoded[index].code
    }
}

/**
 * The constructor is private, so Url and Token are the only instances.
 */
class EventMethod private constructor(value: String) : EventData(keys[0] to value) {
    companion object {
        @Suppress("UNCHECKED_CAST")
        private val keys = arrayOfNulls<String>(3).also {
            // The return value is ignored, so this one call must fill all three slots.
            decodeChunks("", 6, 76, it, 0)
        } as Array<String>

        /**
         * keys is declared above, so it is filled before this constructor reads it.
         */
        val Url = EventMethod(keys[2])
        
        val Token = EventMethod(keys[1])
    }
}
