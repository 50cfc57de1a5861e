/*
 * Sends a pending update notice for a running IDE to its local server and, when the reply asks for
 * a restart, records a usage statistic, waits for the old process to exit and starts the
 * application again. doSendNotificationAndWait posts the remote build and version, then stops
 * early on a missing reply or on a status other than the expected one. The restart work runs in a
 * coroutine launched on applicationManager, so the method can return before the wait finishes. Log
 * and statistic texts come from string tables that the companion fills when it is initialized.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.Pid
import com.jetbrains.toolbox.Processes
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotification
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.fus.Fus.Counters.IdeIntegration
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * local is the installed item handed to IdeNotification, and actual is the remote build it is
 * moving to.
 */
class IdeRestartAvailableNotification(
    val applicationManager: ApplicationManager,
    local: LocalFeedItem,
    val actual: RemoteFeedItem,
    val statisticsManager: StatisticsManager
) : IdeNotification(local) {

    override suspend fun doSendNotificationAndWait() {
        // A null reply ends the method without logging anything.
        val restartReply = postNotificationToIntelliJServer(local, messages[0], IntelliJApiUpdateNotification(actual.build, actual.version))
            ?: return

        // Any status other than the expected one is logged with the application type and channel,
        // and no restart happens.
        if (restartReply.status != messages[8]) {
            Logger.info("${messages[1]}${local.applicationType} ${local.channelId}${messages[7]}")
            return
        }

        // The launched block outlives this call, so the wait and the relaunch do not hold up the
        // caller.
        applicationManager.launch {
            // The statistic records a move from local.build to actual.build for this application
            // type.
            statisticsManager.logger.logVararg(IdeIntegration.notification) {
                action = FusStrings.messages[1]
                tool = local.applicationType
                from = local.build
                to = actual.build
            }

            val pid = restartReply.pid
            Logger.info("${SendStrings.messages[0]}${pid}${SendStrings.messages[2]}${local.applicationType} ${local.channelId}")
            // Give the IDE up to ten seconds to exit before starting it again
            Processes.waitForPid(Pid(restartReply.pid), 10_000, false)
            // Activation comes only after waitForPid has returned.
            applicationManager.activateApplication(local.applicationType, local.channelId, null)
        }
    }

    override fun toString(): String {
        return "${messages[9]}${local.toDebugMessage()}"
    }

    companion object {

        // String tables are stored encoded and decoded when first used
        private val messages: Array<String> = arrayOfNulls<String>(10).let { table ->
            val mask = intArrayOf(89, 64, 52, 86, 85, 84, 121)
            // The first call returns the next free slot, so the second call continues where it
            // stopped.
            val next = unpack(table, 0, "", 20, 38, mask)
            unpack(table, next, "", 8, 83, mask)
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        private object SendStrings {

            val messages: Array<String> = arrayOfNulls<String>(3).let { table ->
                unpack(table, 0, "", 12, 3, intArrayOf(77, 73, 10, 4, 63, 55, 112))
                @Suppress("UNCHECKED_CAST")
                table as Array<String>
            }
        }

        private object FusStrings {

            val messages: Array<String> = arrayOfNulls<String>(2).let { table ->
                unpack(table, 0, "", 15, 102, intArrayOf(79, 38, 33, 111, 7, 1, 88))
                @Suppress("UNCHECKED_CAST")
                table as Array<String>
            }
        }

        // Splits a packed string into length-prefixed parts, decodes each into the table and returns the next free slot
        private fun unpack(table: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int, mask: IntArray): Int {
            var count = start
            var length = firstLength
            var index = -1
            while (true) {
                // The increment skips the one-character length prefix of each later part; for the
                // first part it moves index from -1 to 0.
                index++
                table[count++] = decode(key, toChars(packed.substring(index, index + length), mask), mask)
                index += length
                if (index >= packed.length) {
                    return count
                }
                // With firstLength 3 and parts "abc", then a char of code 2, then "de", index goes
                // 3 → 4 and the second part is taken from 4 to 6.
                length = packed[index].code
            }
        }

        private fun toChars(part: String, mask: IntArray): CharArray {
            val chars = part.toCharArray()
            // Single-character parts get an extra xor with mask[6] before the shared pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor mask[6]).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray, mask: IntArray): String {
            for (i in chars.indices) {
                // The mask cycles every seven positions, so position 8 uses mask[1] combined with
                // key.
                chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
            }
            // Interning makes equal texts share one instance.
            return String(chars).intern()
        }
    }
}
