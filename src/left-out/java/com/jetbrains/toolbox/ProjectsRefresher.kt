/*
 * Logs how many accounts a refresh received, then forces a search on the project source. The log
 * prefix comes from a string array that the companion object fills once, when the class is
 * initialized, by splitting a blob into length-prefixed chunks and XOR-decoding each chunk.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.SpaceAccount
import org.tinylog.kotlin.Logger

internal class ProjectsRefresher(private val source: SpaceProjectSource) {

    /**
     * The count is logged before the search, so it appears even if the search throws.
     */
    suspend operator fun invoke(accounts: List<SpaceAccount>) {
        Logger.info(strings[1] + accounts.size)
        source.forcedSearch()
    }

    private companion object {
        private val strings: Array<String>

        init {
            val decoded = arrayOfNulls<String>(2)
            decodeInto(decoded, 0, "", 47, 68)
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        // Splits a blob of length-prefixed chunks and decodes each chunk with the given key.
        private fun decodeInto(target: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int): Int {
            var count = start
            var length = firstLength
            // Starting at -1 makes the first increment land on 0, so later chunks begin one past
            // their length char.
            var index = -1
            while (true) {
                index++
                target[count++] = decode(key, prepare(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) return count
                // The char right after a chunk holds the next chunk's length as its code.
                length = blob[index].code
            }
        }

        private fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                // Single-char chunks get an extra XOR with 0x5e before the shared decode.
                chars[0] = (chars[0].code xor 0x5e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 18
                    1 -> 105
                    2 -> 75
                    3 -> 96
                    4 -> 16
                    5 -> 34
                    else -> 94
                }
                // Each char is XORed with key XOR a seven-step cycling mask; with key 68, position
                // 0 uses 68 xor 18 = 86.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
