/*
 * Keeps a published list of recent projects that is rebuilt each time the application model flow
 * emits, or when forcedSearch is called. Each trigger launches a coroutine that takes the mutex
 * and runs the search. The search reads installed local entries and remote entries, and merges
 * default and guessed config locations into two maps that persist across searches. It then walks
 * each item's platform configurations, re-parses only changed files through the cache, and
 * attaches an open item to every project found. Log messages come from string tables decoded once
 * from encoded segments.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.CoroutineContext
import org.tinylog.kotlin.Logger

/**
 * The default context pairs a SupervisorJob with the IO dispatcher, so one failed search coroutine
 * does not cancel the scope or later searches, and file reads run off the main thread.
 */
class IntelliJProjectSource(
    private val modelHolder: ApplicationManagerModelHolder,
    private val cache: ProjectCache,
    private val osIntegrationManager: OSIntegrationManager,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : ProjectSource, CoroutineScope {

    // App type to list of config paths where recently opened projects can be found
    private val defaultConfigDirs: MutableMap<String, MutableSet<String>> = mutableMapOf()
    /**
     * Keyed by application type, like defaultConfigDirs, but these entries are used directly as
     * candidate file paths, whereas default dirs get a subpath and file name appended in
     * getConfigPaths. Neither map is cleared in this class.
     */
    private val guessedConfigPaths: MutableMap<String, MutableSet<String>> = mutableMapOf()

    /**
     * Serializes searches, so cache updates, the two config maps and the emitted list are never
     * touched by two searches at once.
     */
    private val myLock = Mutex()

    private val _projects = MutableStateFlow<List<Project>>(emptyList())
    override val projects: StateFlow<List<Project>> = _projects.asStateFlow()

    /**
     * Snapshot of the previous emission, used only to label the reason for the next search.
     */
    private var localEntries: List<ApplicationManagerModelLocalEntry> = emptyList()
    private var remoteEntries: List<ApplicationManagerModelRemoteEntry> = emptyList()

    init {
        launch {
            // collectLatest cancels a still-running block when a new model arrives, but the block
            // only launches the search, so searches themselves are not cancelled by it.
            modelHolder.model.collectLatest { model ->
                val reason = when {
                    // Local changes take precedence, so if both lists changed the reason is
                    // LOCAL_ENTRIES_CHANGED.
                    !deepEquals(localEntries, model.localEntries) -> ProjectsUpdateReason.LOCAL_ENTRIES_CHANGED
                    !deepEquals(remoteEntries, model.remoteEntries) -> ProjectsUpdateReason.REMOTE_ENTRIES_CHANGED
                    else -> ProjectsUpdateReason.NO_REASON
                }
                // The search runs even when the reason is NO_REASON; the reason only affects
                // logging and the append-versus-replace choice.
                findProjects(
                    reason,
                    model = model
                )


                // Updated after findProjects returns, which only launches the search, so the next
                // comparison is against this model rather than the results.
                localEntries = model.localEntries
                remoteEntries = model.remoteEntries
            }
        }
    }

    /**
     * Uses the model's current value instead of waiting for a new emission.
     */
    override fun forcedSearch() {
        findProjects(
            reason = ProjectsUpdateReason.FORCED_UPDATE,
            model = modelHolder.model.value
        )
    }

    /**
     * A non-empty updatedFile restricts parsing to that one config path; the empty default scans
     * every path.
     */
    private fun findProjects(
        reason: ProjectsUpdateReason,
        updatedFile: String = "",
        model: ApplicationManagerModel,
    ) {
        Logger.info(strings[6] + reason)
        launch {
            myLock.withLock {
                // If the delegate throws, the error is logged and nothing is emitted, so
                // subscribers keep the previous list.
                val newProjects = try {
                    findProjects(updatedFile, model)
                } catch (all: Throwable) {
                    Logger.error(all, FindProjectsStrings.strings[0])
                    return@launch
                }

                // Append the new projects to the existing ones
                val projectList = if (reason == ProjectsUpdateReason.FILE_CHANGED) {
                    _projects.value + newProjects
                } else {
                    newProjects
                }

                // Emitted while holding the lock, so published lists follow the order in which
                // searches ran.
                _projects.emit(projectList)
            }
        }
    }

    /**
     * Delegate method, does all actual work looking for Projects
     */
    private fun findProjects(
        updatedFile: String = "",
        model: ApplicationManagerModel
    ): List<Project> {
        // app2data collects every non-empty data location per application type, so two installs of
        // one type give two entries; custom maps install dir to custom name.
        val app2data: HashMap<String, MutableList<String>> = HashMap()
        val custom: MutableMap<String, String> = mutableMapOf()

        // Entries still installing are skipped and contribute neither data locations nor custom
        // names.
        val installed = model.localEntries.filter { !it.isInstalling }
        val localFeedItems = installed.map { localItem ->
            if (localItem.customName.isNotEmpty()) {
                custom[localItem.localItem.installDir] = localItem.customName
            }
            localItem.settingsModel.intellij?.dataLocation?.let { location ->
                if (location.isNotEmpty()) {
                    // Put location uniquely for each application type
                    app2data.computeIfAbsent(localItem.rootItem.applicationType) {
                        mutableListOf()
                    }.add(location)
                }
            }
            localItem.localItem
        }

        // App type to list of config paths where recently opened projects can be found
        IntellijProjectSourceHelper.mergeWith(
            defaultConfigDirs,
            IntellijProjectSourceHelper.getDefaultConfigDirs(localFeedItems, model.remoteEntries)
        )

        // Unlike the default dirs, the guessed paths also depend on the OS integration manager.
        IntellijProjectSourceHelper.mergeWith(
            guessedConfigPaths,
            IntellijProjectSourceHelper.getGuessedConfigDirs(
                localFeedItems,
                model.remoteEntries,
                osIntegrationManager
            )
        )

        // Remove all remote feed items that are installed
        val feedItems = getFilteredRemoteItems(localFeedItems, model.remoteEntries)

        Logger.info(strings[8])
        // Filter out feed items that fail
        return try {
            // Only local items receive custom names. If either call throws, both results are
            // discarded and an empty list is returned.
            findItemsProjects(updatedFile, localFeedItems, app2data, custom) +
                    findItemsProjects(updatedFile, feedItems, app2data)
        } catch (all: Throwable) {
            Logger.error(all, strings[3])
            listOf()
        }
    }

    /**
     * Removes all remote items that are already installed from the remote list
     */
    private fun getFilteredRemoteItems(
        localItems: List<LocalFeedItem>,
        remoteFeed: List<ApplicationManagerModelRemoteEntry>
    ): List<RemoteFeedItem> {
        // Type order is preserved and each type is kept once. For example, local types [A] and
        // remote types [A, B, B] give only the first B's root item.
        val seenApps = mutableSetOf<String>()
        // Make sure we keep the order of the items
        val all = mutableListOf<RemoteFeedItem>()

        for (type in localItems.asSequence().map { it.applicationType }) {
            seenApps.add(type)
        }

        for (remoteItem in remoteFeed.asSequence()) {
            val item = remoteItem.applicationType
            if (!seenApps.contains(item)) {
                all.add(remoteItem.rootItem)
            }
            // Adding after the check also drops repeated types within the remote feed itself.
            seenApps.add(item)
        }
        return all
    }

    /**
     * Finds all projects building a list of config search options around the Items
     */
    private fun <T> findItemsProjects(
        updatedFile: String,
        items: List<T>,
        dataLocations: Map<String, List<String>>,
        customNames: Map<String, String> = mapOf()
    ): List<Project> {
        // Shared across all items and configurations, so projects from earlier items survive a
        // later item's failure.
        val found = mutableListOf<Project>()
        for (item in items) {
            // Generic so local and remote items go through one path; the helper resolves either
            // kind to a remote feed item.
            val remoteFeedItem = IntellijProjectSourceHelper.getRemoteFeedItem(item)

            // Items without a platform description produce no projects.
            remoteFeedItem.intelliJPlatform?.let { appPlatform ->
                try {
                    appPlatform.configurations.forEach { ij ->
                        val configPaths = getConfigPaths(
                            remoteFeedItem,
                            ij,
                            dataLocations
                        )

                        // Custom names are looked up by install dir, and remote items always get
                        // an empty name.
                        val customName = if (item is LocalFeedItem) {
                            customNames[item.installDir] ?: ""
                        } else {
                            ""
                        }

                        // Re-parse only the files that were modified since their projects
                        // were last cached
                        configPaths
                            .filter { file -> updatedFile.isEmpty() || updatedFile == file }
                            .map { File(it) }
                            .filter { it.exists() }
                            .map { file ->
                                val filePath = file.absolutePath
                                // A file is parsed when it is uncached or newer on disk. For
                                // example, cached time 1000 and file time 1200 triggers a
                                // re-parse, and the cache then stores 1200.
                                if (!cache.cached(filePath) ||
                                    cache.lastModified(filePath) < file.lastModified()
                                ) {
                                    val parsedProjects =
                                        IntellijProjectSourceHelper.detectProjectsFromFile(ij, file)
                                    cache.update(
                                        filePath, ProjectCacheItem(parsedProjects, file.lastModified())
                                    )
                                }

                                // Read back from the cache, so unchanged files still contribute
                                // their previously parsed projects.
                                val projects = cache.getProjects(filePath)
                                found.addAll(projects)
                                projects.forEach {
                                    it.appendOpenItem(
                                        IntellijProjectSourceHelper.getOpenItem(
                                            item,
                                            customName
                                        )
                                    )
                                }
                            }

                    }
                } catch (all: Throwable) {
                    // One item's failure is logged and skipped; the loop continues with the next
                    // item.
                    Logger.warn(all, strings[4] + item)
                }
            }
        }
        return found
    }

    /**
     * Provides list of paths where projects are located for the IntelliJ-based application
     */
    private fun getConfigPaths(
        remoteFeedItem: RemoteFeedItem,
        config: IntelliJConfiguration,
        dataLocations: Map<String, List<String>>
    ): MutableList<String> {
        // Path order is guessed paths, then existing files under the default dirs, then paths
        // derived from data locations.
        val appType = remoteFeedItem.applicationType
        // Copied so appending below never mutates the stored set.
        val paths = guessedConfigPaths[appType]?.toMutableList() ?: mutableListOf()
        // Only files that exist are kept here. Data-location paths are not checked here, but
        // findItemsProjects filters non-existent files later.
        defaultConfigDirs[appType]?.map { File(it) / strings[1] / config.recentProjectsFilename }
            ?.filter { it.exists() }
            ?.mapTo(paths) { it.absolutePath }

        // Add the data locations known for this application type
        dataLocations[appType]?.let { locs ->
            locs.mapTo(paths) {
                // Make sure we map to where the file is stored
                IntellijProjectSourceHelper.getConfigUserLocationPath(config, it)
            }
        }
        return paths
    }

    // Strings used by the asynchronous project search, stored encoded and decoded on first use
    private object FindProjectsStrings {
        /**
         * Initialized on the object's first access rather than with the enclosing class.
         */
        val strings: Array<String> = run {
            val decoded = arrayOfNulls<String>(2)
            decodeSegments("", 32, 87, 1, intArrayOf(84, 41, 5, 53, 28, 63, 1), decoded, 0)
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }
    }

    /**
     * Eleven slots are filled by two decode runs that share the mask table.
     */
    companion object {
        // Strings are stored encoded and decoded once on class load
        private val strings: Array<String> = run {
            val decoded = arrayOfNulls<String>(11)
            val masks = intArrayOf(7, 119, 16, 8, 23, 103, 103)
            val count = decodeSegments("", 4, 3, 0x67, masks, decoded, 0)
            // Starts at the count returned by the first run, so both runs fill consecutive slots
            // without overlap.
            decodeSegments("", 20, 5, 0x67, masks, decoded, count)
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        /**
         * Decodes length-prefixed segments of [data] into [out] starting at [start],
         * returns the index after the last decoded string
         */
        private fun decodeSegments(
            data: String,
            firstLength: Int,
            key: Int,
            shortMask: Int,
            masks: IntArray,
            out: Array<String?>,
            start: Int
        ): Int {
            var index = start
            var length = firstLength
            var position = 0
            while (true) {
                out[index++] = decode(data.substring(position, position + length), key, shortMask, masks)
                position += length
                if (position >= data.length) {
                    return index
                }
                length = data[position].code
                position++
            }
        }

        /**
         * Each character is XORed with key XOR masks[index % 7], cycling through seven masks. A
         * one-character text first gets an extra XOR with shortMask, and the result is interned.
         */
        private fun decode(text: String, key: Int, shortMask: Int, masks: IntArray): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor shortMask).toChar()
            }
            for (index in chars.indices) {
                chars[index] = (chars[index].code xor (key xor masks[index % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
