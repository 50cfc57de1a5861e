/*
 * Represents a notification telling a running IDE that an update is available, and acts on the
 * IDE's reply. doSendNotificationAndWait posts the remote build and version to the IDE's local
 * server. Only when the reply's status matches an expected table string does it launch a
 * statistics event and the update of that application type and channel. Equality adds the remote
 * item to the base notification's equality, while the hash stays the base one. Log and display
 * texts come from string tables filled once, on first use of each holder, by splitting a packed
 * string and XOR-decoding each chunk.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.InstallItem
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotification
import com.jetbrains.toolbox.fus.Fus.Counters.IdeIntegration
import com.jetbrains.toolbox.manager.StatisticsManager

import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

class IdeUpdateAvailableNotification(
    val applicationManager: ApplicationManager,
    local: LocalFeedItem,
    val update: InstallItem,
    val statisticsManager: StatisticsManager)
    : IdeNotification(local) {

    /**
     * Equal only if the base check passes and the other is an update notification for the same
     * remote item; any other type fails because the safe cast gives null.
     */
    override fun equals(other: Any?): Boolean {
        return super.equals(other) && (other as? IdeUpdateAvailableNotification)?.update?.remoteItem == update.remoteItem
    }

    /**
     * Kept as the base hash, which stays consistent because equality here also requires the base
     * check to pass.
     */
    override fun hashCode(): Int {
        return super.hashCode()
    }

    override suspend fun doSendNotificationAndWait() {
        // Shadows the property with its remote item, so update below, including inside the
        // launched coroutine, means the remote item.
        val update = update.remoteItem

        val encodedProductCode = encodedStrings[12]
        val payload = IntelliJApiUpdateNotification(update.build, update.version)
        // A null response ends the method silently, while a reply with any other status is logged
        // before returning.
        val response = postNotificationToIntelliJServer(local, encodedProductCode, payload) ?: return
        if (response.status != encodedStrings[9]) {
            Logger.info(encodedStrings[2] + local.applicationType + " " + local.channelId + encodedStrings[6])
            return
        }

        // The update runs in the application manager's scope and is not awaited, so this method
        // returns before it finishes.
        applicationManager.launch {
            val channelId = local.channelId
            val applicationType = local.applicationType
            // Records the event with the local build as the start and the remote build as the
            // target, before the update begins.
            statisticsManager.logger.logVararg(IdeIntegration.notification) {
                action = ActionStrings.encodedStrings[0]
                tool = applicationType
                from = local.build
                to = update.build
            }
            Logger.info(SendStrings.encodedStrings[2] + applicationType + " " + channelId + SendStrings.encodedStrings[1])
            applicationManager.updateApplication(applicationType, channelId)
        }
    }

    override fun toString(): String {
        return encodedStrings[11] + local.channelId + encodedStrings[8] + local.feedItem.name + encodedStrings[10] + local.feedItem.build + encodedStrings[0] + local.feedItem.presentableFullNameAndVersionAndBuild  + encodedStrings[4] + update.remoteItem.build + ""
    }

    companion object {
        // Two packed blocks, each decoded with its own key
        private val encodedStrings: Array<String> = Array(14) { "" }.also { strings ->
            val count = unpackStrings("", 4, strings, 0) { decodeString(125, toXorChars(it)) }
            unpackStrings("", 19, strings, count) { decodeString(34, toXorChars(it)) }
        }

        /**
         * Only a one-character input gets the extra 0x70 flip on its single char; longer inputs
         * pass through unchanged.
         */
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x70).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles with period 7 over the position and is XORed with the key, e.g.
                // position 8 gives 8 % 7 = 1, mask 46, and with key 125 the char is XORed with 83.
                val mask = when (i % 7) {
                    0 -> 54
                    1 -> 46
                    2 -> 109
                    3 -> 123
                    4 -> 25
                    5 -> 3
                    else -> 112
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interned so that equal decoded texts share one instance.
            return String(chars).intern()
        }
    }

    private object ActionStrings {
        /**
         * Holds two entries from a single block, with its own key, flip value and masks, separate
         * from the companion table.
         */
        val encodedStrings: Array<String> = Array(2) { "" }.also { strings ->
            unpackStrings("", 6, strings, 0) { decodeString(96, toXorChars(it)) }
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x15).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 57
                    1 -> 19
                    2 -> 77
                    3 -> 21
                    4 -> 23
                    5 -> 33
                    else -> 21
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    private object SendStrings {
        /**
         * Holds three entries from a single block, decoded with key 17 and its own mask cycle.
         */
        val encodedStrings: Array<String> = Array(3) { "" }.also { strings ->
            unpackStrings("", 47, strings, 0) { decodeString(17, toXorChars(it)) }
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x77).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 38
                    1 -> 8
                    2 -> 6
                    3 -> 36
                    4 -> 109
                    5 -> 60
                    else -> 119
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}

// Splits a packed run of chunks (each after the first prefixed by its length as a char),
// decodes every chunk into the array from the given start and returns the next free index
private fun unpackStrings(packed: String, firstLength: Int, into: Array<String>, start: Int, decode: (String) -> String): Int {
    // Next index to write; returning it lets a caller append a further block after this one.
    var count = start
    var chunkLength = firstLength
    // Starting at -1 lets the increment at the loop head put the first chunk at 0 and skip each
    // later chunk's length char.
    var offset = -1
    while (true) {
        offset++
        into[count++] = decode(packed.substring(offset, offset + chunkLength))
        // With firstLength 4, the first chunk is packed[0, 4) and offset becomes 4; if more text
        // remains, packed[4] gives the next length and that chunk starts at 5.
        offset += chunkLength
        if (offset >= packed.length) {
            return count
        }
        // The length char's code is the next chunk's length.
        chunkLength = packed[offset].code
    }
}
