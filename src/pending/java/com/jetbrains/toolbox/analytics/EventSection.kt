/*
 * Provides a fixed set of section values, each an EventData built from a shared key string and its
 * own value string. The companion decodes every string once, when it initializes, into one array.
 * Each public instance then picks its value from that array by index. The private constructor
 * means these five instances are the only ones.
 */
package com.jetbrains.toolbox.analytics

class EventSection private constructor(section: String) : EventData(strings[2] to section) {
    companion object {
        /**
         * This is declared before the instances because companion properties initialize in textual
         * order; placed lower, it would still be null when they are built.
         */
        private val strings = decode()
        val configuration = EventSection(strings[0])
        val tools = EventSection(strings[4])
        val updates = EventSection(strings[3])
        val proxy = EventSection(strings[5])
        val internal = EventSection(strings[1])

        private fun decode(): Array<String> {
            // A one-char chunk gets an extra XOR with 16 before decrypt runs over it.
            fun toCharBuffer(s: String) = s.toCharArray().also { if (it.size < 2) it[0] = (it[0].code xor 16).toChar() }
            // Each char is XORed with the block key and a rolling 7-value mask
            fun decrypt(key: Int, chars: CharArray): String {
                for (i in chars.indices) {
                    // For i = 8, i % 7 is 1, so in the first block that char is XORed with 87 xor
                    // 4 = 83.
                    chars[i] = (chars[i].code xor (key xor when (i % 7) {
                        0 -> 65
                        1 -> 4
                        2 -> 43
                        3 -> 125
                        4 -> 66
                        5 -> 67
                        else -> 16
                    })).toChar()
                }
                return String(chars).intern()
            }

            // Both decodeBlock calls fill this through the shared count, so its size of six must
            // match the total chunk count; too few chunks leave nulls, too many overflow the
            // array.
            val result = arrayOfNulls<String>(6)
            var count = 0
            // The first chunk length is given; every later chunk is preceded by its length char
            fun decodeBlock(data: String, firstLength: Int, key: Int) {
                var pos = -1
                var length = firstLength
                while (true) {
                    pos++
                    result[count++] = decrypt(key, toCharBuffer(data.substring(pos, pos + length)))
                    pos += length
                    if (pos >= data.length) return
                    length = data[pos].code
                }
            }

            decodeBlock("", 13, 87)
            decodeBlock("", 5, 16)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }
    }
}
