/*
 * Defines a quality record with a description, name and sort order, plus a shared string table
 * built by XOR-decoding length-prefixed chunks, whose slot 6 names the default quality.
 */
package com.jetbrains.toolbox.datamodel

data class ApplicationManagerModelApplicationQuality(val description: String = "", val name: String = "", val order: Int) {
    companion object {
        /**
         * Declared before default, which reads slot 6 during the same initialization.
         */
        private val strings: Array<String?> = decodeStrings()

        @JvmStatic
        val default = ApplicationManagerModelApplicationQuality("", strings[6]!!, 10000)

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // Only one-character chunks get an extra XOR with 0x7b before the positional pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven characters: at index 9 with key 91, mask 44 gives
                // 91 xor 44 = 119.
                val mask = when (index % 7) {
                    0 -> 120
                    1 -> 49
                    2 -> 44
                    3 -> 12
                    4 -> 53
                    5 -> 10
                    else -> 123
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        // Each blob holds length-prefixed chunks; the first blob is decoded with key 91, the second with key 89.
        private fun decodeStrings(): Array<String?> {
            val table = arrayOfNulls<String>(8)
            var count = 0
            var blob = ""
            var chunkLength = 11
            var key = 91
            var position = 0
            while (true) {
                // Each chunk fills the next table slot in order.
                table[count++] = decode(key, prepare(blob.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < blob.length) {
                    // The character after a chunk gives the next chunk's length as its code.
                    chunkLength = blob[position].code
                    position++
                    continue
                }
                // Key 89 marks the second blob, so finishing it ends the loop.
                if (key == 89) {
                    break
                }
                blob = ""
                chunkLength = 7
                key = 89
                position = 0
            }
            return table
        }
    }
}
