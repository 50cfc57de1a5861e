/*
 * Wraps an output handler. Each line of the received text is logged at debug level, with the
 * process and thread names joined by pieces from a table decoded once in the companion. The whole
 * text is then passed to the wrapped handler, and any failure it raises is logged instead of
 * thrown.
 */
package com.jetbrains.toolbox.processes

import org.tinylog.kotlin.Logger

private class SafeOutputHandler(private val processName: String, private val threadName: String, private val anotherHandler: (String) -> Unit) : (String) -> Unit {
    private companion object {
        private val strings: Array<String?> = arrayOfNulls<String>(5).also {
            // The second call continues at the index the first one returns, so both packed strings
            // fill one five-slot table.
            val next = unpackStrings(it, 0, "", 25, 36)
            unpackStrings(it, next, "", 5, 66)
        }

        // Each packed segment after the first is preceded by a character holding its length
        private fun unpackStrings(target: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
            var index = start
            var length = firstLength
            var position = -1
            while (true) {
                position++
                target[index++] = decodeString(key, prepareChars(packed.substring(position, position + length)))
                position += length
                if (position >= packed.length) return index
                length = packed[position].code
            }
        }

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A one-character segment gets an extra xor with 1 before the shared decoding
                // step.
                chars[0] = (chars[0].code xor 1).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters, so index 8 uses the same mask as index
                // 1, and each mask is also xored with the key.
                chars[i] = (chars[i].code xor (key xor when (i % 7) {
                    0 -> 65
                    1 -> 71
                    2 -> 20
                    3 -> 6
                    4 -> 109
                    5 -> 126
                    else -> 1
                })).toChar()
            }
            return String(chars).intern()
        }
    }
    override fun invoke(output: String) {
        output.lineSequence().forEach {
            Logger.debug(processName + strings[2] + threadName + strings[1] + it)
        }
        val errorMessagePrefix = strings[4] + processName + strings[0]
        // Catching Throwable keeps a failing handler from escaping to the caller.
        try { anotherHandler(output) }
        catch (error: Throwable) { Logger.error(error, errorMessagePrefix + error.message) }
    }
}
