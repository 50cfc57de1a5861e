/*
 * Holds a serializable set of rules made of event ids, event data, enums and regexps. Defaults let
 * JSON missing any of these keys still decode. Its toString joins the fields with labels taken
 * from a companion string table. initStrings builds that table once, when the companion is first
 * used, by running two passes over packed character blocks through toXorChars and decryptString.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class Rules (
    @SerialName("event_id") val eventId: List<String> = emptyList(),
    @SerialName("event_data") val eventData: JsonObject = JsonObject(emptyMap()),
    val enums: JsonObject = JsonObject(emptyMap()),
    val regexps: JsonObject = JsonObject(emptyMap())
) {
    override fun toString(): String {
        // Labels are read by index in the order 13, 14, 10, 4, so the table must hold at least 15
        // entries.
        return strings[13]+eventId+strings[14]+eventData+strings[10]+enums+strings[4]+regexps+""
    }

    companion object {
        /**
         * This is filled when the companion initializes, so it is ready before toString first
         * reads it.
         */
        private val strings: Array<String> = initStrings()

        private fun initStrings(): Array<String>
        {
                // Both passes share these 15 slots. stringIndex keeps counting across the passes,
                // so the second block fills the slots after the first.
                val strings: Array<String> = Array(15) { "" }
                var xorCharIndex: Int
                var stringIndex: Int
                var xorChar: CharArray
                val STRINGS_LENGTH
                    = "".length
                val SECOND_STRINGS_LENGTH
                    = "".length
                val MAX_CHARS_IN_STRING_COUNT = 7
                xorCharIndex = -1
                var xorCharLen = MAX_CHARS_IN_STRING_COUNT
                stringIndex = 0
                // Each round cuts a segment of xorCharLen chars and turns it into one table entry.
                // The length of the next segment is then read from the char just after the
                // segment, until the index reaches the block length.
                while (true) {
                    /* Each segment is preceded by its length; decrypt it with key 66 */
                    xorCharIndex++
                    xorChar = ""
                        .substring (xorCharIndex, xorCharIndex + xorCharLen )
                        .toXorChars()
                    val decrypted = decryptString(
                        xor = 66,
                        xorChar = xorChar
                    )
                    /* Adding decrypted string to result strings array */
                    strings[stringIndex++] = decrypted
                    // This skips past the segment. The increment at the top of the loop then steps
                    // over the length char.
                    xorCharIndex += xorCharLen
                    /* Last string decrypt */
                    if (xorCharIndex >= STRINGS_LENGTH) {
                        break
                    }

                    xorCharLen = ""[xorCharIndex].code
                }
                xorCharIndex = -1
                // The second pass starts with its own first segment length.
                xorCharLen = 14
                while (true) {
                    /* Second packed block, continuing the same array with key 99 */
                    xorCharIndex++
                    xorChar = ""
                        .substring (xorCharIndex, xorCharIndex + xorCharLen )
                        .toXorChars()
                    val decrypted = decryptString(
                        xor = 99,
                        xorChar = xorChar
                    )
                    /* Adding decrypted string to result strings array */
                    strings[stringIndex++] = decrypted
                    xorCharIndex += xorCharLen
                    /* Last string decrypt */
                    if (xorCharIndex >= SECOND_STRINGS_LENGTH) {
                        break
                    }

                    xorCharLen = ""[xorCharIndex].code
                }

                return strings
        }

        private fun String.toXorChars (): CharArray {
            val result = toCharArray()
            // A one-char segment gets an extra XOR with 122 before it reaches decryptString.
            if (result.size < 2) {
                result[0] = (result[0].code xor 122).toChar()
            }
            return result
        }

        private fun decryptString(xor: Int, xorChar: CharArray): String {
            for (i in xorChar.indices) {
                // The per-char mask repeats every 7 chars and is XORed with the pass key. For
                // example, char 8 uses 8 % 7 = 1, which gives 0x0A xor key.
                val xor2 = when (i % 7) {
                    0 -> 0x5E
                    1 -> 0x0A
                    2 -> 0x4E
                    3 -> 0x09
                    4 -> 0x6B
                    5 -> 0x3B
                    else -> 0x7A
                }
                xorChar[i] = (xorChar[i].code xor (xor xor xor2)).toChar()
            }
            // intern returns the pooled instance, so equal entries share one String.
            return String(xorChar).intern()
        }

    }
}
