/*
 * Body of a process reader thread: it releases a semaphore to signal that the thread has started,
 * then runs the given action. Interruption ends it quietly. Any other Throwable is logged with the
 * process and thread names, joined by text pieces decoded once into a three-slot table in the
 * companion.
 */
package com.jetbrains.toolbox.processes

import org.tinylog.kotlin.Logger
import java.util.concurrent.Semaphore

private class ThreadAction(private val readerStarted: Semaphore, private val action: () -> Unit, private val processName: String, private val threadName: String) : () -> Unit {
    private companion object {
        private val strings: Array<String?> = arrayOfNulls<String>(3).also {
            unpackStrings(it, 0, "", 38, 101)
        }

        // Each packed segment after the first is preceded by a character holding its length
        private fun unpackStrings(target: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
            var index = start
            var length = firstLength
            var position = -1
            while (true) {
                // Each step skips the length character, decodes the next segment into the next
                // slot, and returns the next free index once the packed text is used up.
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
                // A one-character segment gets an extra xor with 0x1f first.
                chars[0] = (chars[0].code xor 0x1f).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor when (i % 7) {
                    0 -> 21
                    1 -> 47
                    2 -> 120
                    3 -> 114
                    4 -> 65
                    5 -> 110
                    else -> 31
                })).toChar()
            }
            return String(chars).intern()
        }
    }
    override fun invoke() {
        try {
            // Released before the action runs, so a waiter on the semaphore proceeds even if the
            // action throws at once.
            readerStarted.release()
            action()
        } catch (error: Throwable) {
            if (error is InterruptedException) {
                // Ignore interrupted exceptions
            } else {
                Logger.error(error, strings[0] + processName + strings[2] + threadName + strings[1] + error.message)
            }
        }
    }
}
