/*
 * A simple publish/subscribe signal. Handlers are registered through `slot` and stored in a
 * concurrent map under increasing integer ids. Invoking the signal calls every stored handler with
 * the value. A handler that throws is logged and skipped, so later handlers still run. The
 * returned Subscription keeps the id so the handler can be removed later; its log-message text
 * comes from a string table the companion builds once.
 */
package com.jetbrains.toolbox

import java.util.concurrent.ConcurrentHashMap
import org.tinylog.kotlin.Logger

@Deprecated("Change to MutableStateFlow")
class Signal<T> {

    private val listeners: MutableMap<Int, suspend (T) -> Unit> = ConcurrentHashMap()
    private var listenerId = 0

    val slot: Slot<T> = object : Slot<T> {
        override fun invoke(handler: suspend (T) -> Unit): Subscription<T> {
            // The id is read before the post-increment below, so the Subscription key matches the
            // stored entry; the first handler gets 0 and the counter moves to 1.
            val id: Int = listenerId
            listeners[listenerId++] = handler
            return Subscription(this, id)
        }

        override fun remove(subscription: Int) {
            listeners.remove(subscription)
        }
    }

    @Deprecated("Change to MutableStateFlow")
    suspend operator fun invoke(value: T) {
        // Iterating ConcurrentHashMap values is weakly consistent, so handlers added or removed
        // during dispatch may or may not be called, and the order is not registration order.
        listeners.values.forEach { listener ->
            try {
                listener(value)
            } catch (t: Throwable) {
                Logger.error(t, "${strings[1]}${t.message}")
            }
        }
    }

    companion object {
        private val strings: Array<String?> = decodeStrings("")

        // Splits the packed text into length-prefixed chunks and decodes each one
        private fun decodeStrings(packed: String): Array<String?> {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val length = packed.length
            // The first chunk length is fixed; each later length comes from the character at the
            // current index, which is then skipped.
            var chunkLength = '/'.code
            var index = -1
            while (true) {
                index++
                result[count++] = decode(58, prepare(packed.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= length) {
                    break
                }
                chunkLength = packed[index].code
            }
            return result
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Single-character chunks get an extra XOR before the shared decode step.
                chars[0] = (chars[0].code xor 0x66).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions and is combined with `key` before each
                // character is XORed.
                val mask = when (i % 7) {
                    0 -> 94
                    1 -> 99
                    2 -> 23
                    3 -> 80
                    4 -> 109
                    5 -> 83
                    else -> 102
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
