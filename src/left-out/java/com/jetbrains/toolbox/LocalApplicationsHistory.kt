/*
 * Keeps a stack of installed feed items, newest first, rebuilt by replaying a JSON install history
 * file and extended as new actions arrive. The constructor replays every stored entry through
 * analyzeNewEntry, and addHistoryEntry replays, appends and rewrites the file for each new one. A
 * replay failure resets both stack and history to empty. The stack then decides which builds found
 * on disk are active, which can be rolled back to, and their order.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction
import com.jetbrains.toolbox.datamodel.InstallationHistory
import com.jetbrains.toolbox.datamodel.InstallationHistoryEntry
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.toISOString
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.tinylog.kotlin.Logger
import java.io.File
import java.time.Instant

internal open class LocalApplicationsHistory(
    private val myHistoryFilePath: File,
    private var myHistory: InstallationHistory,
) {

    /**
     * Most recent build at index 0; Install and Update push, Rollback and Downgrade pop.
     */
    private val myItems: MutableList<RemoteFeedItem> = mutableListOf()

    init {
        for (entry in myHistory.history) {
            // Invalid entries are skipped during replay but stay in myHistory, so the next save
            // writes them back.
            if (!entry.item.isValid()) {
                Logger.debug(strings[16])
                continue
            }

            try {
                analyzeNewEntry(entry)
            } catch (ex: Throwable) {
                Logger.debug(ex.message)
                myItems.clear()
                myHistory = InstallationHistory()
                break
            }
        }
    }

    fun addHistoryEntry(item: LocalFeedItem, action: HistoryAction, timestamp: Instant = Instant.now()) {
        // An Install starts a fresh history, so afterwards the file holds only this entry plus
        // whatever is added later.
        if (action == HistoryAction.Install) {
            myHistory = InstallationHistory()
            myItems.clear()
        }

        val remoteItem = item.feedItem
        val historyEntry = InstallationHistoryEntry(action, remoteItem, timestamp.toISOString())

        // Replaying before storing keeps a rejected entry out of the file; on failure the emptied
        // history is saved instead, and a second failure is only logged.
        try {
            analyzeNewEntry(historyEntry)
            myHistory.history.add(historyEntry)
            saveHistory(myHistoryFilePath, myHistory)
        } catch (ex: Throwable) {
            Logger.debug(ex, strings[5])
            myItems.clear()
            myHistory = InstallationHistory()

            try {
                saveHistory(myHistoryFilePath, myHistory)
            } catch (inner: Throwable) {
                Logger.error(inner, "${strings[8]}$myHistoryFilePath")
            }
        }
    }

    /**
     * Example: stack [B3, B2, B1] and Rollback to B2 pops B3, leaving [B2, B1]; if the new top
     * differs from the entry's item, that is only logged.
     */
    private fun analyzeNewEntry(historyEntry: InstallationHistoryEntry) {
        when (historyEntry.action) {
            HistoryAction.Install, HistoryAction.Update -> {
                myItems.add(0, historyEntry.item)
            }

            HistoryAction.Rollback, HistoryAction.Downgrade -> {
                // One item must remain as the new top after popping, hence the minimum of two.
                if (myItems.size < 2) {
                    throw Exception("${strings[3]}$myHistoryFilePath")
                }

                myItems.removeFirst()

                if (myItems.first() != historyEntry.item) {
                    Logger.debug("${strings[19]}${myItems.first()}${strings[18]}${historyEntry.item}")
                }
            }

            else -> {}
        }
    }

    /**
     * Returns the live list, so changes by callers alter what the next save writes.
     */
    fun getHistory(): MutableList<InstallationHistoryEntry> {
        return myHistory.history
    }

    /**
     * The first disk item is taken as the current build, and the result is the disk item matching
     * getRollbackItem for it, or null.
     */
    fun getInstantRollbackItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem? {
        if (feedItemsFromDisk.size < 2) {
            return null
        }

        val libraryLastRollbackBuild: RemoteFeedItem? = getRollbackItem(feedItemsFromDisk[0].build)
        if (libraryLastRollbackBuild != null) {
            return feedItemsFromDisk.find { it.build == libraryLastRollbackBuild.build }
        }

        return null
    }

    fun getRollbackItem(currentBuild: String): RemoteFeedItem? {
        // Items without an expiration date count as unexpired; with stack [B3, B2], current B3 and
        // B2 expired, the result is null.
        return myItems.firstOrNull { x -> x.build != currentBuild && x.expirationDate?.isBefore(Instant.now()) != true }
    }

    fun getItems(): List<RemoteFeedItem> {
        return myItems
    }

    /**
     * Example: stack [B2, B1] and disk [B1, B3, B2] give [B2, B1, B3]; disk items with no stack
     * match keep their order at the end.
     */
    fun sortDiskItems(feedItemsFromDisk: List<LocalFeedItem>): List<LocalFeedItem> {
        if (feedItemsFromDisk.size < 2) {
            return feedItemsFromDisk
        }

        val result = mutableListOf<LocalFeedItem>()
        val mutableDiskItems = feedItemsFromDisk.toMutableList()
        myItems.forEach {
            val matchingItems = mutableDiskItems.filter { x -> x.build == it.build }
            result.addAll(matchingItems)
            //move the items that have been sorted to the results array
            mutableDiskItems.removeAll(matchingItems)
            Logger.debug("${strings[14]}${it.applicationType} ${it.build}${strings[6]}")
        }
        result.addAll(mutableDiskItems)

        return result
    }

    /**
     * Returns the disk item matching the newest possible stack build; an empty list makes first()
     * throw NoSuchElementException.
     */
    open fun getActiveItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem {
        if (myItems.isNotEmpty()) {
            myItems.forEach {
                val result = feedItemsFromDisk.firstOrNull { x -> x.build == it.build }
                if (result != null) {
                    return result
                }
            }

            //This will happen if the local files from disk and the history were somehow desynced
            Logger.debug(strings[10])
        }

        // No history match: take the first disk item and record it as installed
        val result = feedItemsFromDisk.first()
        // Recording an Install resets the history to this one item, bringing stack and disk back
        // in step.
        addHistoryEntry(result, HistoryAction.Install)
        return result
    }

    companion object {
        private fun stringToChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                // A one-character string gets an extra XOR with a fixed constant before the
                // per-position keys apply.
                cs[0] = (cs[0].code xor 0x3E).toChar()
            }
            return cs
        }

        private fun xorDecode(offset: Int, cs: CharArray): String {
            for (i in cs.indices) {
                // Each character is XORed with offset XOR one of seven constants chosen by index
                // modulo 7; since XOR is its own inverse, the same routine also encodes.
                val key = when (i % 7) {
                    0 -> 0x58
                    1 -> 0x66
                    2 -> 0x5A
                    3 -> 0x20
                    4 -> 0x2B
                    5 -> 0x7D
                    else -> 0x3E
                }
                cs[i] = (cs[i].code xor (offset xor key)).toChar()
            }
            return String(cs).intern()
        }

        /**
         * An unreadable or unparsable file is overwritten with an empty history, which is
         * returned.
         */
        private fun loadHistory(path: File): InstallationHistory {
            return try {
                jsonx.decodeFromString<InstallationHistory>(path.readText())
            } catch (ex: Throwable) {
                return InstallationHistory().also { saveHistory(path, it) }.also { Thread.sleep(10L) }
            }
        }

        private fun saveHistory(path: File, history: InstallationHistory) {
            path.writeText(jsonx.encodeToString(history))
        }

        /**
         * Loads the file, then the constructor replays its entries.
         */
        fun fromFile(path: File): LocalApplicationsHistory {
            return LocalApplicationsHistory(path, loadHistory(path))
        }

        // String table decoded from two encoded segments, each entry prefixed by its length
        private val strings: Array<String> = run {
            // The first entry of each segment has a fixed length (17, then 9), each later one is
            // preceded by one character holding its length, which position skips, and each segment
            // has its own key.
            val result = arrayOfNulls<String>(20)
            var index = 0
            var encoded = ""
            var length = encoded.length
            var count = 0x11
            var position = -1
            var key = 51
            var firstSegment = true
            while (true) {
                position++
                result[index++] = xorDecode(key, stringToChars(encoded.substring(position, position + count)))
                position += count
                if (position < length) {
                    count = encoded[position].code
                    continue
                }
                if (!firstSegment) {
                    break
                }
                firstSegment = false
                encoded = ""
                length = encoded.length
                count = 9
                position = -1
                key = 74
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }
    }
}
