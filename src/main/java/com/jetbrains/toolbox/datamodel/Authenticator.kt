/*
 * Models an authenticator as a serializable pair of source and token type, with preset instances
 * and constants read by index from a table the companion builds at class load. loadStrings cuts
 * chunks from packed text, passes each through prepare and then unscramble, and stores the results
 * in order.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys "type" and "token_type" map onto source and tokenType, so renaming the properties
 * keeps the wire format.
 */
@Serializable
data class Authenticator(
    @SerialName("type") val source: String,
    @SerialName("token_type") val tokenType: String
) {

    companion object {
        // Scrambled string table, unscrambled once when the class is loaded
        private val strings: Array<String> = loadStrings()

        @JvmField
        val JETBRAINS_ACCOUNT: String = strings[13]
        @JvmField
        val ENTERPRISE: String = strings[4]
        val JBA = Authenticator(source = strings[9], tokenType = strings[11])

        val Enterprise = Authenticator(source = strings[2], tokenType = strings[0])

        // Reads the packed table in two passes; each chunk is prefixed by its length
        private fun loadStrings(): Array<String> {
            val result = Array(15) { "" }
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 12
            var offset = -1
            var key = 32
            var secondPass = false
            while (true) {
                // offset starts at -1 so the first chunk begins at 0; afterwards this step skips
                // the length character.
                offset++
                result[count++] = unscramble(key, prepare(data.substring(offset, offset + chunk)))
                offset += chunk
                if (offset < length) {
                    // The character after a chunk holds the next chunk's length as its code value.
                    chunk = data[offset].code
                    continue
                }
                if (secondPass) {
                    return result
                }
                data = ""
                length = data.length
                chunk = 17
                offset = -1
                // The second pass uses its own starting length and key, and its entries continue
                // after the first pass's.
                key = 39
                secondPass = true
            }
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            // Only one-character chunks get this extra XOR with 0x43.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x43).toChar()
            }
            return chars
        }

        private fun unscramble(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven characters and is combined with the key; with key
                // 32, index 9 gives mask 102 and XOR value 32 xor 102 = 70.
                val mask = when (index % 7) {
                    0 -> 22
                    1 -> 24
                    2 -> 102
                    3 -> 94
                    4 -> 28
                    5 -> 86
                    else -> 67
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun toString(): String {
        // Places source and tokenType between two table entries.
        return strings[12] + source + strings[6] + tokenType + ""
    }

}
