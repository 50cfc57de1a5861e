/*
 * Models a release quality level read with kotlinx.serialization, where a lower order value ranks
 * higher and only positive orders count as valid. The companion builds a fallback quality whose
 * name comes from a string table decoded when the class loads.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApplicationQuality(
    val description: String = "",
    val name: String = "",
    @SerialName("order_value")
    val order: Int,
    @SerialName("name_i18n")
    val nameTranslated: Map<String, String> = emptyMap(),
    @SerialName("description_i18n")
    val descriptionTranslated: Map<String, String> = emptyMap(),
) {
    /**
     * Zero and negative orders are invalid, so the default with order 10000 passes.
     */
    fun isValid() = order > 0

    /**
     * Lower order wins: order 1 beats order 5, and equal orders beat neither way.
     */
    fun isBetterThan(q: ApplicationQuality) = order < q.order

    companion object {
        // Encoded string table, decoded once when the class is loaded
        private val strings: Array<String> = decodeStrings()

        @JvmStatic
        val default = ApplicationQuality("", strings[8], 10000)

        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(17)
            var count = 0
            // Each segment: encoded data, length of its first chunk, segment key
            for ((data, firstLength, key) in listOf(Triple("", 11, 54), Triple("", 4, 62))) {
                var chunkLength = firstLength
                var index = -1
                while (true) {
                    // Starting at -1 makes the first chunk begin at index 0; after that, this
                    // increment skips the length char read below.
                    index++
                    result[count++] = xorDecode(key, unmask(data.substring(index, index + chunkLength)))
                    index += chunkLength
                    if (index >= data.length) break
                    chunkLength = data[index].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only one-character chunks get this extra xor before the shared decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x34).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The xor value cycles every seven positions and is combined with the segment key.
                val shift = when (i % 7) {
                    0 -> 57
                    1 -> 79
                    2 -> 43
                    3 -> 101
                    4 -> 63
                    5 -> 123
                    else -> 52
                }
                chars[i] = (chars[i].code xor (key xor shift)).toChar()
            }
            return String(chars).intern()
        }
    }
}
