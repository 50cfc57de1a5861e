/*
 * Group is a serializable value keyed by id and version, where equality and hashing both use those
 * two fields, so equal groups hash alike. Its text form joins two entries of a companion string
 * table with the fields. The table is filled once, when the companion initialises, by splitting
 * packed blocks into pieces and XOR-decoding each piece.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class Group(
    val id: String,
    val version: String = ""
) {
    override fun hashCode(): Int {
        var result = id.hashCode()
        // 31 * id hash + version hash, so swapping the two values usually changes the hash.
        result = 31 * result + version.hashCode()
        return result
    }

    override fun toString(): String {
        val text = stringTable[7] + id + stringTable[5] + version
        return "$text"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Group) return false

        if (id != other.id) return false
        if (version != other.version) return false

        return true
    }

    companion object {
        private val stringTable: Array<String?> = unpackStrings()

        // Each packed block is a run of pieces; every piece after the first is preceded by a char holding its length.
        private fun unpackStrings(): Array<String?> {
            // Count runs across both blocks, so the pieces fill the nine slots in sequence.
            val result = arrayOfNulls<String>(9)
            var count = 0
            // Each triple is the packed text, the length of its first piece, and the key passed to
            // decodeString.
            val blocks = arrayOf(Triple("", 6, 20), Triple("", 9, 52))
            for ((packed, firstLength, loadingIndex) in blocks) {
                var start = 0
                var length = firstLength
                while (true) {
                    result[count++] =
                        decodeString(loadingIndex, toXorChars(packed.substring(start, start + length)))
                    start += length
                    if (start >= packed.length) break
                    length = packed[start].code
                    start++
                }
            }
            return result
        }

        private fun decodeString(loadingIndex: Int, chars: CharArray): String {
            for (charsIndex in chars.indices) {
                // The mask repeats every seven chars, so char 8 uses 101; with key 20 that is 20
                // xor 101 = 113.
                val instrPlacementIndex = charsIndex % 7

                val instructionPlacement = when (instrPlacementIndex) {
                    0 -> 86
                    1 -> 101
                    2 -> 41
                    3 -> 3
                    4 -> 21
                    5 -> 116
                    else -> 33
                }

                chars[charsIndex] =
                    (chars[charsIndex].code xor (loadingIndex xor instructionPlacement)).toChar()
            }
            // Interning lets equal decoded strings share one instance.
            return String(chars).intern()
        }

        /**
         * A one-char piece gets an extra XOR with 33 before decoding.
         */
        private fun toXorChars(s: String): CharArray =
            s.toCharArray().apply { if (size < 2) this[0] = (this[0].code xor 33).toChar() }
    }
}
