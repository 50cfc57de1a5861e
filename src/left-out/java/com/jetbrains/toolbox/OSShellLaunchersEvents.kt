/*
 * Keeps launcher shell scripts in step with the installed applications. Three collectors started
 * in init react to channel settings updates, to a change of the shellScripts setting and to new
 * local item lists, and each runs a full update. A full update keeps one active item per channel,
 * chosen through the history holder. It then asks OSShellLaunchers, on the IO dispatcher, to
 * create a script for every item that is neither detected nor on a channel still installing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.util.onChange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

internal class OSShellLaunchersEvents(
    private val links: OSShellLaunchers,
    channelSettings: ChannelSettingsManager,
    selfSettings: SettingsManager,
    private val localApplications: LocalApplications,
    private val history: LocalApplicationsHistoryHolder
) {
    init {
        selfSettings.launch {
            // collectLatest cancels a running update when a newer settings event arrives, so only
            // the newest state finishes.
            channelSettings.channelSettingsUpdated.collectLatest {
                fullUpdateLinks(latest(localApplications.localItems.value))
            }
        }
        selfSettings.launch {
            selfSettings.settings.onChange { old, new ->
                if (old.shellScripts != new.shellScripts) {
                    fullUpdateLinks(latest(localApplications.localItems.value))
                }
            }
        }
        localApplications.launch {
            localApplications.localItems.collectLatest { items ->
                fullUpdateLinks(latest(items))
            }
        }
    }

    private suspend fun fullUpdateLinks(latestItems: List<LocalFeedItem>) {
        // coroutineScope suspends until the IO job ends, so a cancellation from collectLatest also
        // stops the loop.
        coroutineScope {
            launch(Dispatchers.IO) {
                Logger.info(FullUpdateLinksStrings.decodedStrings[1])
                latestItems.forEach {
                    callLinkUpdate(it)
                }
            }
        }
    }

    private fun latest(items: List<LocalFeedItem>): List<LocalFeedItem> {
        // Example: three items spread over two channels give a list of two, one active item per
        // channel.
        return items.groupBy { it.channel }.map { (channel, items) ->
            history.getHistory(channel).getActiveItem(items)
        }
    }

    private suspend fun callLinkUpdate(item: LocalFeedItem) {
        // Detected items are skipped, as are items whose channel is still installing.
        if (item.isDetected) return
        if (item.channel.isInstalling) return
        links.createShellScript(item)
    }
}

// Decodes the encoded strings used by fullUpdateLinks.
private object FullUpdateLinksStrings {
    /**
     * Built once, when the object is first accessed.
     */
    val decodedStrings: Array<String> = buildDecodedStrings()

    private fun buildDecodedStrings(): Array<String> {
        val decodedArray = Array(2) { "" }
        var index = 0
        val stream = "".length
        val input = ""
        var tempIndex = -1
        var key = 47
        while (true) {
            // Each segment after the first takes its length from the character that follows the
            // previous segment.
            val substring = input.substring(++tempIndex, (tempIndex + key))
            val chars = toCharArrayXor(substring)
            val decodedString = decodeString(70, chars)
            decodedArray[index++] = decodedString
            tempIndex += key
            if (tempIndex >= stream) return decodedArray
            key = input[tempIndex].code
        }
    }

    private fun toCharArrayXor(input: String): CharArray {
        val charArray = input.toCharArray()
        if (charArray.size < 2) {
            charArray[0] = (charArray[0].code xor 41).toChar()
        }
        return charArray
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val xorKey = when (i % 7) {
                0 -> 64
                1 -> 31
                2 -> 28
                3 -> 30
                4 -> 18
                5 -> 21
                else -> 41
            }
            chars[i] = (chars[i].code xor (xorKey xor key)).toChar()
        }
        return String(chars).intern()
    }
}
