/*
 * Builds five strings once, on first use, from two blocks, XORing each char with a key and a
 * position salt; lines() joins four with spaces.
 */
package com.jetbrains.toolbox

object XmlUtilExParts {
    /**
     * Yields entries 3, 4, 0 and 2, skipping entry 1.
     */
    fun lines() = sequence {
        yield(strings[3])
        yield(" ")
        yield(strings[4])
        yield(" ")
        yield(strings[0])
        yield(" ")
        yield(strings[2])
    }

    // Two packed blocks: the first decoded with key 92, the second with key 2
    private val strings: Array<String> = run {
        val result = Array(5) { "" }
        // The returned next free slot lets the second block continue from there.
        val next = unpack("", 2, 92, result, 0)
        unpack("", 3, 2, result, next)
        result
    }

    // Each entry after the first is preceded by a char holding its length
    private fun unpack(data: String, firstLength: Int, key: Int, into: Array<String>, start: Int): Int {
        var index = start
        var length = firstLength
        // Starting at -1 lets the increment land on 0 first, then step past each length char.
        var position = -1
        while (true) {
            position++
            into[index++] = decode(key, mask(data.substring(position, position + length)))
            position += length
            if (position >= data.length) return index
            length = data[position].code
        }
    }

    private fun mask(s: String): CharArray {
        val chars = s.toCharArray()
        // Single-char entries get an extra XOR with 0x17.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x17).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val salt = when (i % 7) {
                0 -> 21
                1 -> 118
                2 -> 53
                3 -> 15
                4 -> 51
                5 -> 18
                else -> 23
            }
            // Example: key 92 at index 0 XORs with 92 xor 21 = 73; salts repeat every seven chars.
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
