/*
 * Event is a serializable record of one event with its group, session and build, defaulting bucket
 * to an entry of a string table and time to the current epoch milliseconds. The companion fills
 * that table once, when the class is initialized, by walking two encoded blobs in chunks and
 * XOR-decoding each chunk into an interned string. The bucket default reads that table.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.Build
import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class Event(
    val group: Group,
    @Serializable(with = CommonEventSerializer::class)
    val event: CommonEvent,
    val bucket: String = strings[8],
    val session: String,
    val recorder_version: String = "",
    val build: String = Build.version,
    val time: Long = Instant.now().toEpochMilli(),
) {
    companion object {
        private val strings: Array<String>

        init {
            // Holds 24 slots, and count advances once per decoded chunk, in blob order.
            val table = arrayOfNulls<String>(24)
            var count = 0
            // Each blob holds encoded chunks; the first chunk's length is given here,
            // every following chunk is preceded by a char holding its length.
            for ((blob, firstLength, key) in listOf(Triple("", 4, 57), Triple("", 7, 28))) {
                var chunkLength = firstLength
                var index = -1
                while (true) {
                    index++
                    table[count++] = decodeString(key, xorChars(blob.substring(index, index + chunkLength)))
                    index += chunkLength
                    if (index >= blob.length) {
                        break
                    }
                    // The char after a chunk holds the next chunk's length as its code, and the
                    // index++ at the top of the loop steps past it.
                    chunkLength = blob[index].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        private fun xorChars(s: String): CharArray {
            val c = s.toCharArray()
            // Only single-char chunks get this extra XOR with 59 before decodeString.
            if (c.size < 2) {
                c[0] = (c[0].code xor 59).toChar()
            }
            return c
        }

        private fun decodeString(i: Int, c: CharArray): String {
            val length = c.size
            for (idx in 0 until length) {
                // The key cycles with period 7 by position, so index 8 gives j = 1 and key 126,
                // which is then XORed with the blob's key i.
                val j = idx % 7
                val key = if (j == 0) {
                    3
                } else if (j == 1) {
                    126
                } else if (j == 2) {
                    15
                } else {
                    if (j == 3) {
                        87
                    } else if (j == 4) {
                        80
                    } else if (j == 5) {
                        116
                    } else {
                        59
                    }
                }
                c[idx] = (c[idx].code xor (i xor key)).toChar()
            }

            // intern returns the pooled instance, so equal decoded strings share one object.
            return String(c).intern()
        }

    }
}
