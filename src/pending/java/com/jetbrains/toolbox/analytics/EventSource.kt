/*
 * Supplies ten decoded strings. Index 7 becomes the shared first element of every EventSource
 * pair, and the other nine indices each give the value of one public instance. decode runs once
 * when the companion initializes and fills the array from two encoded blocks in order. The indices
 * the instances use therefore depend on that fill order.
 */
package com.jetbrains.toolbox.analytics

/**
 * The pair strings[7] to source is passed to EventData, so every instance shares the same first
 * element.
 */
class EventSource private constructor(source: String) : EventData(strings[7] to source) {
    companion object {
        private val strings = decode()
        val toolTab = EventSource(strings[1])
        val toolSettings = EventSource(strings[6])
        val toolboxSettings = EventSource(strings[0])
        val header = EventSource(strings[3])
        val toolOverview = EventSource(strings[4])
        val toolVersions = EventSource(strings[2])
        val otherVersions = EventSource(strings[9])
        val serviceTab = EventSource(strings[8])
        val serviceOverview = EventSource(strings[5])

        private fun decode(): Array<String> {
            fun toCharBuffer(s: String) = s.toCharArray().also { if (it.size < 2) it[0] = (it[0].code xor 15).toChar() }
            // Each char is XORed with the block key and a rolling 7-value mask
            fun decrypt(key: Int, chars: CharArray): String {
                for (i in chars.indices) {
                    chars[i] = (chars[i].code xor (key xor when (i % 7) {
                        0 -> 11
                        1 -> 9
                        2 -> 40
                        3 -> 87
                        4 -> 20
                        5 -> 89
                        else -> 15
                    })).toChar()
                }
                // intern returns the pooled copy, so equal decoded strings share one instance.
                return String(chars).intern()
            }

            val result = arrayOfNulls<String>(10)
            var count = 0
            // The first chunk length is given; every later chunk is preceded by its length char
            fun decodeBlock(data: String, firstLength: Int, key: Int) {
                // Starting at -1 lets the pos++ at the top of the loop land on 0 for the first
                // chunk and, on later passes, step over the length char.
                var pos = -1
                var length = firstLength
                while (true) {
                    pos++
                    result[count++] = decrypt(key, toCharBuffer(data.substring(pos, pos + length)))
                    pos += length
                    // With firstLength 16, the first chunk is chars 0 to 15 and char 16 gives the
                    // next length, so that chunk begins at 17; the loop ends once pos reaches or
                    // passes the end.
                    if (pos >= data.length) return
                    length = data[pos].code
                }
            }

            decodeBlock("", 16, 75)
            decodeBlock("", 11, 93)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }
    }
}
