/*
 * Defines four EventType instances whose pairs share strings[4] as their first element and take
 * strings 0 to 3 as values. All five strings come from decode, which runs once when the companion
 * initializes and finishes before any instance is built.
 */
package com.jetbrains.toolbox.analytics

class EventType private constructor(type: String) : EventData(strings[4] to type) {
    companion object {
        private val strings = decode()
        val installed = EventType(strings[1])
        val manuallyInstalled = EventType(strings[2])
        val childInstalled = EventType(strings[0])
        val online = EventType(strings[3])

        private fun decode(): Array<String> {
            // A one-char chunk is XORed with 125 here; longer chunks are copied unchanged.
            fun toCharBuffer(s: String) = s.toCharArray().also { if (it.size < 2) it[0] = (it[0].code xor 125).toChar() }
            // Each char is XORed with the block key and a rolling 7-value mask
            fun decrypt(key: Int, chars: CharArray): String {
                for (i in chars.indices) {
                    // Each position is XORed with key xor mask; in the second block, for example,
                    // key 23 at i = 0 gives 23 xor 26 = 13.
                    chars[i] = (chars[i].code xor (key xor when (i % 7) {
                        0 -> 26
                        1 -> 39
                        2 -> 17
                        3 -> 48
                        4 -> 99
                        5 -> 124
                        else -> 125
                    })).toChar()
                }
                return String(chars).intern()
            }

            // There are five slots, and count keeps rising across both decodeBlock calls, so the
            // second block fills the slots after the first block's chunks.
            val result = arrayOfNulls<String>(5)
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

            decodeBlock("", 15, 16)
            decodeBlock("", 6, 23)
            // The cast is unchecked: any slot left unfilled stays null behind a non-null type.
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }
    }
}
