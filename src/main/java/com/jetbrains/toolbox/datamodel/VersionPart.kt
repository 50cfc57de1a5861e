/*
 * Splits versions into comparable parts: text that parses as an Int becomes Num, anything else
 * becomes a Str chosen by case-insensitive prefix lookup in a string table. The table is built
 * once from masked data when the companion loads. Any Num sorts above any Str.
 */
package com.jetbrains.toolbox.datamodel

sealed class VersionPart : Comparable<VersionPart> {

    class Num(private val i: Int) : VersionPart(){
        /**
         * Nums compare as integers, so 10 sorts above 9; against a Str this returns 1.
         */
        override fun compareTo(other: VersionPart)= if (other is Num) i.compareTo(other.i) else 1

        override fun toString(): String {
            return i.toString()
        }
    }

    class Str(private val s: String) : VersionPart(){
        override fun compareTo(other: VersionPart): Int {
            // Returns -1 against a Num, matching Num's rule; two Strs compare case-sensitively.
            return if (other is Str) s.compareTo(other.s) else -1
        }

        override fun toString(): String {
            return s
        }
    }

    companion object {
        /**
         * The table holds 17 entries; from() reads them by fixed index.
         */
        private val STRINGS: Array<String> = decodeStrings()

        // Builds the string table from two length-prefixed, masked blocks.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(17)
            var count = 0
            var data = ""
            var length = "".length
            var chunk = 3
            var pos = -1
            var key = 111
            var secondBlock = false
            while (true) {
                // Incrementing pos skips the length char, so the first slice starts at 0: with
                // chunk 3 it reads indices 0 to 2, and data[3] gives the next slice's length.
                pos++
                val piece = data.substring(pos, pos + chunk)
                result[count++] = unmask(key, prepare(piece))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                // A block ends once pos passes its length; the first end switches to the second
                // block's chunk and key, and the second end stops the loop.
                if (secondBlock) {
                    break
                }
                data = ""
                length = "".length
                chunk = 7
                pos = -1
                key = 97
                secondBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6f).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 positions, so equal chars at different positions decode
                // differently.
                val mask = when (index % 7) {
                    0 -> 49
                    1 -> 109
                    2 -> 108
                    3 -> 35
                    4 -> 27
                    5 -> 57
                    else -> 111
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Values that overflow Int fail toIntOrNull and become Str. The first matching prefix
         * wins, and several prefixes share one label.
         */
        fun from(str: String): VersionPart = str.toIntOrNull()?.let { Num(it) }
            ?: when {
                str.startsWith(STRINGS[2], ignoreCase = true)-> Str(STRINGS[4])
                str.startsWith(STRINGS[6], ignoreCase = true) -> Str(STRINGS[10])
                str.startsWith("", ignoreCase = true)-> Str(STRINGS[11])
                str.startsWith(STRINGS[0], ignoreCase = true) -> Str(STRINGS[8])
                str.startsWith(STRINGS[3], ignoreCase = true) -> Str(STRINGS[14])
                str.startsWith(STRINGS[16], ignoreCase = true)-> Str(STRINGS[13])
                str.startsWith(STRINGS[12], ignoreCase = true)-> Str(STRINGS[15])
                str.startsWith(STRINGS[5], ignoreCase = true) -> Str(STRINGS[15])
                str.startsWith(STRINGS[7], ignoreCase = true) -> Str(STRINGS[15])
                else -> Str(STRINGS[1])
            }
    }
}
