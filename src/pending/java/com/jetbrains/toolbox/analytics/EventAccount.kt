/*
 * Defines the fixed account events, each an EventData whose key is table entry 1 and whose value
 * is one other decoded entry. The companion decodes a four-entry string table once and the
 * instances index into it, so strings must stay declared first.
 */
package com.jetbrains.toolbox.analytics

class EventAccount private constructor(value: String) : EventData(strings[1] to value) {
    companion object {
        private val strings: Array<String> = decodeTable(4, arrayOf(Triple("", 53, 3), Triple("", 42, 5)))

        /** JBA account. */
        val JBA = EventAccount(strings[3])

        val TBE = EventAccount(strings[0])

        /** JetBrains Space account. */
        val Space = EventAccount(strings[2])

        /** Rebuilds the string table from packed blocks, each a run of length-prefixed encoded chunks. */
        @Suppress("UNCHECKED_CAST")
        private fun decodeTable(size: Int, blocks: Array<Triple<String, Int, Int>>): Array<String> {
            val table = arrayOfNulls<String>(size)
            var count = 0
            for ((data, key, firstLength) in blocks) {
                var chunkLength = firstLength
                // Starting at -1 lets the increment land on 0 for the first chunk, and afterwards
                // step over each length character. With firstLength 3, the chunks are data[0, 3),
                // then data[4, 4 + code of data[3]).
                var index = -1
                while (true) {
                    index++
                    table[count++] = decode(key, unmask(data.substring(index, index + chunkLength)))
                    index += chunkLength
                    if (index >= data.length) break
                    chunkLength = data[index].code
                }
            }
            return table as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Single-character chunks get an extra fixed XOR before the keyed decode.
                chars[0] = (chars[0].code xor 0x16).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 19
                    1 -> 26
                    2 -> 76
                    3 -> 114
                    4 -> 109
                    5 -> 99
                    else -> 22
                }
                // The mask is the block key XORed with a salt that repeats every seven positions,
                // so index 8 reuses the salt of index 1.
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
