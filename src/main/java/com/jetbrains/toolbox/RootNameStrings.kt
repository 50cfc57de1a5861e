/*
 * Decodes a table of three strings once, on first use, and exposes them to PreferencesStore, which
 * joins entries 0 and 1 into its root node name. Decoding walks length-prefixed chunks like
 * PreferencesStore, with its own key and masks.
 */
package com.jetbrains.toolbox

object RootNameStrings {

    internal val strings : Array<String>

    init {
        // Three slots, filled in order as each chunk decodes.
        val decoded = arrayOfNulls<String>(3)
        var count = 0 // next free slot in the table

        // key 60, first chunk two characters long,
        // every further chunk preceded by a character holding its length
        val table = ""
        val length = table.length
        var nChars = 2
        var i = -1
        while (true) {
            i++
            decoded[count++] = decryptString(60, table.substring(i, i + nChars).xorChars)
            i += nChars
            if (i >= length) break // no more substrings
            // The next chunk's length is this character's code; the loop-top increment skips it.
            nChars = table[i].code
        }

        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>
    }

    private val String.xorChars
        get() = toCharArray().let {
            // Single-character chunks alone get an extra XOR with 0x6c.
            if (it.size < 2)
                it[0] = Char(it[0].code xor 0x6c)
            it
        }

    /**
     * Index 3 gives 3 mod 7 = 3, so with init 60 that character is XORed with 60 xor 85.
     */
    private fun decryptString(init: Int, encryptedChars: CharArray): String {
        return encryptedChars.also {
            var i = 0
            while (i < it.size) {
                val c = it[i]
                it[i] = Char(c.code xor (init xor (when (i % 7) {
                    0 -> 116
                    1 -> 30
                    2 -> 31
                    3 -> 85
                    4 -> 111
                    5 -> 37
                    else -> 108
                })))

                ++i
            }
        }.let { String(it) }.intern()
    }
}
