/*
 * Pairs an SSL socket factory with its CustomTrustManager as one value and gives it a toString
 * built from decoded labels around both parts, replacing the data class default. The labels come
 * from the companion's strings array, filled once by unpack and decode.
 */
package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory

internal data class Context(
    val socketFactory: SSLSocketFactory,
    val trustManager: CustomTrustManager
) {

    override fun toString(): String {
        return strings[2] + socketFactory + strings[1] + trustManager + ""
    }

    companion object {
        /**
         * Two unpacked lists are joined, so indices past the first list's size reach the second.
         */
        private val strings: Array<String> = (unpack("", 13, 42) + unpack("", 12, 28)).toTypedArray()

        // Splits a packed string into length-prefixed parts and decodes each of them
        private fun unpack(packed: String, firstLength: Int, key: Int): List<String> {
            val result = ArrayList<String>()
            var length = firstLength
            var start = 0
            while (true) {
                result.add(decode(key, mask(packed.substring(start, start + length))))
                start += length
                if (start >= packed.length) break
                length = packed[start].code
                start++
            }
            return result
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 79
                    1 -> 73
                    2 -> 90
                    3 -> 21
                    4 -> 6
                    5 -> 44
                    else -> 106
                }
                // Each char is xored with key xor a salt picked by index % 7, so applying the same
                // step again restores the input.
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

}
