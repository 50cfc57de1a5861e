/*
 * Decompresses an XZ byte array fully into memory. unpack calls extractXZ and turns any failure
 * into the error returned by errorResult, with a message built from the companion string table.
 * The table is filled once, when the companion object first initializes, by decoding chunks of
 * text.
 */
package com.jetbrains.toolbox

import java.io.ByteArrayInputStream
import org.tukaani.xz.XZInputStream

class XZManager {
    fun unpack(bytes: ByteArray): ByteArray {
        return try {
            this.extractXZ(bytes)
        } catch (e: Throwable) {
            // Catching Throwable means errors as well as exceptions are rethrown this way, with e
            // kept as the cause; a null e.message is concatenated as the text "null".
            throw errorResult(_strings[0] + _strings[2] + e.message, e)
        }
    }

    private fun extractXZ(bytes: ByteArray): ByteArray {
        val byteArrayInputStream = ByteArrayInputStream(bytes)
        // use closes each stream even when readAllBytes throws or the block returns early; the
        // output is held in memory in one array.
        byteArrayInputStream.use { BAIS ->
            val xzInputStream = XZInputStream(BAIS)
            xzInputStream.use { XZIS ->
                val extracted = XZIS.readAllBytes()
                return extracted
            }
        }
    }

    companion object {
        private val _strings: Array<String> = Array<String>(4) { "" }

        // Builds the string table from length-prefixed encoded chunks, one key per segment
        init {
            var i = 0
            var data = ""
            var len = data.length
            var chunk = 20
            var j = -1
            var key = 71
            var lastSegment = false

            while (true) {
                j++
                val part = data.substring(j, j + chunk)
                _strings[i++] = decode(key, toChars(part))
                // After a chunk, the character at j holds the next chunk's length; once data runs
                // out, the second segment is loaded with its own key and chunk size.
                j += chunk
                if (j < len) {
                    chunk = data[j].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                data = ""
                len = data.length
                chunk = 2
                j = -1
                key = 114
                lastSegment = true
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only a one-character chunk gets this extra XOR with 0x37 before decode.
                chars[0] = (chars[0].code xor 0x37).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            var j = 0
            while (j < chars.size) {
                val c = chars[j]
                val tmp39: Int
                when (j % 7) {
                    0 -> tmp39 = 82
                    1 -> tmp39 = 119
                    2 -> tmp39 = 40
                    3 -> tmp39 = 25
                    4 -> tmp39 = 126
                    5 -> tmp39 = 34
                    else -> tmp39 = 55
                }

                // Each character is XORed with the key combined with a mask chosen by position mod
                // 7; for example, key 71 at position 0 gives 71 xor 82 = 21.
                chars[j] = (c.code xor (key xor tmp39)).toChar()
                j++
            }
            // intern returns the pooled String instance for equal text.
            return String(chars).intern()
        }
    }
}
