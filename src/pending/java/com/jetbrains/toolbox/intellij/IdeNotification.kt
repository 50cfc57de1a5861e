/*
 * Wraps a local feed item as an IDE notification whose actual sending is supplied by subclasses.
 * showNotification runs that send inside a named coroutine and logs failures instead of
 * propagating them. Equality and hashing both use the application directory, so two notifications
 * for the same directory compare equal. Display strings are decoded once in the companion when the
 * class initializes.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem
import java.io.InterruptedIOException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

abstract class IdeNotification(protected val local: LocalFeedItem) {
    val stateKey: String get() = local.applicationDir

    protected abstract suspend fun doSendNotificationAndWait()

    suspend fun showNotification() {
        // The coroutine name joins the channel, the feed item name and the build, separated by
        // decoded strings.
        withContext(CoroutineName("${decodedStrings[4]}${local.channel}${decodedStrings[3]}${local.feedItem.name}${decodedStrings[0]}${local.feedItem.build}")) {
            coroutineScope {
                try {
                    doSendNotificationAndWait()
                } catch (e: Throwable) {
                    // Interruptions, and failures raised after the coroutine is no longer active,
                    // are not logged; no exception escapes this method.
                    if (e !is InterruptedException && e !is InterruptedIOException && isActive) {
                        Logger.warn(e) { "$failurePrefix${e.message}" }
                    }
                }
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same runtime class, so different subclasses never compare equal even
        // when they share a key.
        if (javaClass != other?.javaClass) return false

        other as IdeNotification

        return stateKey == other.stateKey
    }

    override fun hashCode(): Int {
        return stateKey.hashCode()
    }

    companion object {
        private val NOTIFICATION_KEYS = intArrayOf(0x05, 0x70, 0x76, 0x4a, 0x70, 0x0f, 0x02)
        private val FAILURE_KEYS = intArrayOf(0x26, 0x25, 0x76, 0x59, 0x78, 0x35, 0x0a)

        // Strings are kept encoded and decoded once when the class is initialized.
        private val decodedStrings: Array<String> = run {
            val result = Array(5) { "" }
            var count = 0
            // Both sources fill one result array in order. Each source is read as length-prefixed
            // chunks, with the first chunk spanning 3 chars, and each chunk is XORed using that
            // source's own key.
            for ((source, key) in listOf("" to 38, "" to 39)) {
                var chunkLength = 3
                var position = -1
                while (true) {
                    position++
                    result[count++] = source.substring(position, position + chunkLength)
                        .toMaskedCharArray(2)
                        .decode(key, NOTIFICATION_KEYS)
                    position += chunkLength
                    if (position >= source.length) break
                    chunkLength = source[position].code
                }
            }
            result
        }

        private val failurePrefix: String = "".toMaskedCharArray(0xa).decode(12, FAILURE_KEYS)

        private fun String.toMaskedCharArray(mask: Int): CharArray {
            val ret = toCharArray()
            // Only a single-char string has its char XORed with the given mask.
            if (ret.size < 2) ret[0] = (ret[0].code xor mask).toChar()
            return ret
        }

        private fun CharArray.decode(key: Int, keys: IntArray): String {
            forEachIndexed { index, c ->
                set(index, (c.code xor (key xor keys[index % 7])).toChar())
            }
            return String(this).intern()
        }
    }
}
