/*
 * Builds an ApplicationManagerModel from local and remote feeds by threading two mutable lists,
 * installed entries and remote entries, through a fixed sequence of private steps. Local items are
 * merged or added first: installed, then detected, then installing. Each local entry then gets its
 * settings, history, settings model, patches and open items. Remote items either attach to
 * existing entries or form new remote entries. Both lists are sorted at the end. A companion table
 * of strings, decoded once when the class initializes, supplies the log message fragments.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.tools.model.UpdateFilter
import java.time.Instant
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

class ApplicationManagerModelBuilder(
    private val settingsManager: SettingsManager,
    private val channelSettings: ChannelSettingsManagerBase,
    private val historyHolder: LocalApplicationsHistoryHolder,
    private val locals: LocalChannelProvider,
    private val settingsModelSectionProviders: List<SettingsModelSectionProvider>
) {
    /**
     * The step order matters: installed items are scanned before detected ones so uninstall
     * promotion can see non-detected entries of the same type, and settings are loaded before the
     * settings model is built because that load sets isInstalling, which setSettingsModel checks.
     */
    suspend fun buildModel(
        remoteFeed: List<RemoteFeedItem>,
        remotePatches: List<RemotePatchItem>,
        localInstallingItems: List<LocalFeedItem>,
        localInstalledFeed: List<LocalFeedItem>,
        localDetectedFeed: List<LocalFeedItem>,
        fullLocalDetectedFeed: List<LocalFeedItem>
    ): ApplicationManagerModel {
        val installedEntries: MutableList<ApplicationManagerModelLocalEntry> = ArrayList<ApplicationManagerModelLocalEntry>()
        val remoteEntries: MutableList<ApplicationManagerModelRemoteEntry> = ArrayList<ApplicationManagerModelRemoteEntry>()

        // ensureActive throws CancellationException if the job was cancelled, so a cancelled
        // rebuild stops between steps and the partly filled lists are dropped.
        coroutineContext.ensureActive()

        scanInstalledApps(localInstalledFeed, installedEntries)

        coroutineContext.ensureActive()

        scanInstalledApps(localDetectedFeed, installedEntries)

        coroutineContext.ensureActive()

        scanInstallingApps(localInstallingItems, installedEntries)

        coroutineContext.ensureActive()

        loadLocalSettingsAndHistory(installedEntries)

        coroutineContext.ensureActive()

        setSettingsModel(installedEntries)

        coroutineContext.ensureActive()

        // Runs after all local entries exist, so installed entries get the first chance to absorb
        // each remote item.
        scanRemoteItems(remoteFeed, installedEntries, remoteEntries)

        coroutineContext.ensureActive()

        resolvePatches(localInstalledFeed, remotePatches, installedEntries)
        
        coroutineContext.ensureActive()
        
        setOpenItems(fullLocalDetectedFeed, installedEntries)

        coroutineContext.ensureActive()

        finalizeLocals(installedEntries)

        coroutineContext.ensureActive()

        finalizeRemotes(remoteEntries)

        coroutineContext.ensureActive()

        return ApplicationManagerModel(installedEntries, remoteEntries)
    }

    private fun setOpenItems(
        localDetectedFeed: List<LocalFeedItem>,
        installedEntries: MutableList<ApplicationManagerModelLocalEntry>
    ) {
        for (localEntry in installedEntries) {
            val openItems = mutableListOf<LocalFeedItem>()

            // Each entry searches the full detected feed, not only the feed passed to the scan
            // steps.
            val localFeedItems = ReSharperInstaller.getOpenFeedItems(localDetectedFeed, localEntry)
            openItems.addAll(localFeedItems)

            //if we don't find any of the installed items, just use the one we have
            if (openItems.isEmpty())
                // Fallback so every entry ends with at least one open item.
                openItems.add(localEntry.localItem)

            localEntry.setOpenItems(openItems)
        }
    }

    private fun resolvePatches(
        localInstalledFeed: List<LocalFeedItem>,
        remotePatches: List<RemotePatchItem>,
        installedEntries: MutableList<ApplicationManagerModelLocalEntry>
    ) {
        for (localEntry in installedEntries) {
            // Each entry gets its own graph, but every graph is built from the same full installed
            // feed and patch list.
            localEntry.setPatches(ApplicationPackagePatchesGraph(localInstalledFeed, remotePatches))
        }
    }

    private fun scanRemoteItems(
        remoteFeed: List<RemoteFeedItem>,
        installedEntries: MutableList<ApplicationManagerModelLocalEntry>,
        remoteEntries: MutableList<ApplicationManagerModelRemoteEntry>
    ) {
        // Keys already handled; see the key built below.
        val seenFeeds = mutableSetOf<Pair<*, *>>()
        // Sorting first means that among duplicates, the item that comes first under
        // compareByNameAndVersion is kept.
        for (item in remoteFeed.sortedWith(RemoteFeedItem.compareByNameAndVersion)) {

			//expired item
            if (item.expirationDate != null && item.expirationDate!! < Instant.now()) {
                continue
            }

            // Items match when application type, quality order and version order are all equal, so
            // a second item with the same triple is ignored.
            val itemKey = Pair(item.applicationType, Pair(item.qualityOrder(), item.versionOrder()))
            if (itemKey in seenFeeds) {
                continue
            }

            itemKey.let(seenFeeds::add)
            var added = false
            for (installed in installedEntries) {
                // The non-short-circuit or makes every installed entry see the item, even after
                // one has already taken it.
                added = added or installed.includeRemoteItem(item)
            }

            for (entry in remoteEntries) {
                added = added or entry.includeRemoteItem(item)
            }

            //	Place remaining items into their own entries.
            if (!added) {
                // A later item can join this new entry through the loop over remoteEntries above.
                remoteEntries.add(ApplicationManagerModelRemoteEntry(item))
            }
        }

        // Items are sorted before findReinstallItem searches them.
        remoteEntries.forEach(ApplicationManagerModelRemoteEntry::sortItems)
        for (installed in installedEntries) {
            for (remoteEntry in remoteEntries) {
                if (remoteEntry.applicationType == installed.applicationType) {
                    // Only detected entries get a reinstall item, looked up by the build of their
                    // root item.
                    if (installed.isDetected) {
                        val reinstallItem = remoteEntry.findReinstallItem(installed.rootItem.build)
                        if (reinstallItem != null) {
                            installed.addReinstallItem(reinstallItem)
                        }
                    }

                    // Every installed entry of the same type marks its build, so one remote entry
                    // can carry several marks.
                    remoteEntry.markInstalledBuild(installed.localItem.build)
                }
            }
        }
    }

    private fun setSettingsModel(installedEntries: MutableList<ApplicationManagerModelLocalEntry>) {
        for (entry in installedEntries) {
            // Detected and installing entries get no settings model.
            if (!entry.isDetected && !entry.isInstalling) {
                val channelId = entry.channel
                val settingsModel = ToolSettingsModel()
            
                for (provider in settingsModelSectionProviders) {
                    // A failing provider is logged and the rest still run, so the model may be
                    // only partly filled.
                    try {
                        provider.generateModelSettingsSection(entry.localItem, settingsModel)
                    }
                    catch (e: Throwable) {
                        Logger.error(strings[12] + provider + strings[7] + channelId + strings[10] + e.message)
                    }
                }
                entry.setSettingsModel(settingsModel)
            }
        }
    }

    private fun loadLocalSettingsAndHistory(installedEntries: MutableList<ApplicationManagerModelLocalEntry>) {
        for (installed in installedEntries) {
            val channel = installed.channel
            // Logs the channel and how many installed items the entry holds.
            Logger.info(strings[1] + channel + strings[5] + installed.installedItems.size)
            installed.isInstalling = locals.isInstalling(channel)
            var settings = getChannelSettings(installed)
            // With no stored settings, or for detected entries, defaults are an update filter for
            // the entry's application type.
            if (settings == null) {
                settings = ChannelSettings(UpdateFilter(installed.applicationType))
            }

            val history = historyHolder.getHistory(channel)
            // The history is set as the root feed item before settings and history are loaded into
            // the entry.
            installed.rootFeedItem = (history)
            installed.loadSettings(settings)
            installed.loadHistory(history)
        }
    }

    private fun getChannelSettings(installed: ApplicationManagerModelLocalEntry): ChannelSettings? {
        val channel = installed.channel
        var settings: ChannelSettings? = null
        // Detected entries never load channel settings and always get null here.
        if (!installed.isDetected) {
            try {
                // runBlocking blocks the calling thread until the suspend load finishes.
                settings = runBlocking {
                    channelSettings.loadChannelSettings(installed.channel)
                }
            }
            catch (ex: Throwable) {
                Logger.error(ex, strings[8] + channel + strings[0] + ex.message + strings[11])
            }
        }
        return settings
    }

    private fun finalizeLocals(installedEntries: MutableList<ApplicationManagerModelLocalEntry>) {
        // Items are ordered inside each entry first, then the entries themselves are ordered.
        installedEntries.forEach(ApplicationManagerModelLocalEntry::sortItems)
        installedEntries.sortWith(ApplicationManagerModelLocalEntry.compareForFeed)
    }

    private fun finalizeRemotes(remoteEntries: MutableList<ApplicationManagerModelRemoteEntry>) {
        remoteEntries.forEach(ApplicationManagerModelRemoteEntry::sortItems)
        remoteEntries.sortWith(ApplicationManagerModelRemoteEntry.compareForFeed)
    }

    private fun scanInstalledApps(localFeed: List<LocalFeedItem>, installedEntries: MutableList<ApplicationManagerModelLocalEntry>) {
        for (item in localFeed) {

            val applicationType = item.applicationType
            var added = false
            var uninstallPromoted = false

            for (installed in installedEntries) {
                // Non-short-circuit or, so includeLocalItem is called on every existing entry.
                added = added or installed.includeLocalItem(item)
                // True once any existing entry of the same type is not detected.
                uninstallPromoted = uninstallPromoted or (installed.applicationType == applicationType &&
                                                          !installed.isDetected)
            }

            if (!added) {
                // The cast throws ClassCastException if the settings value is not a SelfSettings.
                val orderingIndex: Int = (settingsManager.settings.value as SelfSettings).getOrderingIndex(applicationType, item.channelId)
                val entry = ApplicationManagerModelLocalEntry(item)
                entry.setIndex(orderingIndex)
                // Example: the installed feed yields a non-detected entry of type X, and a later
                // detected item of type X is taken by no entry; its new entry gets
                // promoteUninstall true.
                entry.setPromoteUninstall(uninstallPromoted && item.isDetected)
                installedEntries.add(entry)
            }
        }
    }

    private fun scanInstallingApps(installing: List<LocalFeedItem>, installedEntries: MutableList<ApplicationManagerModelLocalEntry>) {
        // Installing items are never merged into existing entries; each gets its own entry with no
        // uninstall promotion.
        for (item in installing) {
            val entry = ApplicationManagerModelLocalEntry(item)
            entry.setIndex(((settingsManager.settings.value) as SelfSettings).getOrderingIndex(item.applicationType, item.channelId))

            installedEntries.add(entry)
        }
    }

    companion object {
        /**
         * Message fragments for the log calls above, filled once when the class initializes.
         */
        private val strings: Array<String>

        init {
            // Thirteen slots, one per decoded chunk across both packed parts.
            val decoded = arrayOfNulls<String>(13)
            var index = 0
            var packed = ""
            var packedLength = packed.length
            var chunkLength = 2
            var offset = -1
            var key = 27
            var lastPart = false

            // each chunk is prefixed by the length of the following one
            while (true) {
                // Skips the length character that precedes the chunk; on the first pass this moves
                // offset from -1 to 0.
                offset++
                decoded[index++] = decodeString(key, toMutableChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < packedLength) {
                    // The character code at this offset gives the length of the next chunk.
                    chunkLength = packed[offset].code
                    continue
                }
                // Stops after the second part is used up.
                if (lastPart) {
                    break
                }
                // second packed part, decoded with another key
                packed = ""
                packedLength = packed.length
                // The second part starts with its own first chunk length and key.
                chunkLength = 21
                offset = -1
                key = 8
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        /**
         * Each character is XORed with the key, then with one of seven constants chosen by
         * position modulo 7; position 8, for example, uses the constant for case 1. The result is
         * interned.
         */
        private fun decodeString(i: Int, cArr: CharArray): String {
            var length = cArr.size
            var i2 = 0
            while (true) {
                if (length > i2) {
                    val i3 = i xor cArr[i2].code
                    when (i2 % 7) {
                        0 -> cArr[i2] = (i3 xor 92).toChar()
                        1 -> cArr[i2] = (i3 xor 106).toChar()
                        2 -> cArr[i2] = (i3 xor 102).toChar()
                        3 -> cArr[i2] = (i3 xor 120).toChar()
                        4 -> cArr[i2] = (i3 xor 80).toChar()
                        5 -> cArr[i2] = (i3 xor 81).toChar()
                        else -> cArr[i2] = (i3 xor 5).toChar()
                    }
                    i2++
                } else {
                    return String(cArr).intern()
                }
            }
        }

        private fun toMutableChars(str: String): CharArray {
            val charArray = str.toCharArray()
            // Chunks of two or more characters are returned as they are; a one-character chunk
            // gets an extra XOR with 5.
            if (charArray.size >= 2) {
                return charArray
            }

            charArray[0] = (charArray[0].code xor 5).toChar()
            return charArray
        }
    }
}
