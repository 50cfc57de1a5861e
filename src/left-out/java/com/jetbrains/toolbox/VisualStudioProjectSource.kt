/*
 * Builds a list of local projects on Windows by walking per-version subkeys of an HKCU registry
 * key, reading each value as a file path and keeping the files that pass suffix, absolute-path and
 * existence checks. Each search is launched on the IO dispatcher and serialized by a mutex before
 * its list is published through a StateFlow. A collector started in init watches the application
 * model, keeps local entries of one application type, and starts a search when that filtered list
 * changes, while forcedSearch starts one on demand. Every project gets an open item from the
 * matching detected feed entry plus one per stored filtered entry. Log text, registry keys and
 * comparison values come from two companion string tables built once at class load.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ProjectType
import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.datamodel.toISOString
import java.io.File
import java.time.Instant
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
import okhttp3.internal.toImmutableList
import org.tinylog.kotlin.Logger
import kotlin.coroutines.CoroutineContext

class VisualStudioProjectSource(private val modelHolder: ApplicationManagerModelHolder,
                                private val localFeed: LocalApplications) : ProjectSource, CoroutineScope {
    /**
     * SupervisorJob keeps one failed search from cancelling the scope and with it the model
     * collector; IO suits the blocking registry and file calls.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    private val _projects = MutableStateFlow<List<Project>>(emptyList())
    /**
     * Each search replaces the whole list rather than merging into the previous one.
     */
    override val projects: StateFlow<List<Project>> = _projects.asStateFlow()

    /**
     * Held for a whole search, so runs never overlap and their results are emitted one at a time.
     */
    private val myLock = Mutex()

    override fun forcedSearch() {
        findProjects(ProjectsUpdateReason.FORCED_UPDATE)
    }

    init {
        launch {
            // collectLatest cancels an unfinished block when a newer model arrives; the block
            // stays short because findProjects only launches work.
            modelHolder.model.collectLatest { aggregatedApplicationItemList ->
                val localEntriesChanged = aggregatedApplicationItemList.localEntries.filter {
                    it.applicationType == modelStrings[1]
                }

                // Only a change reported by deepEquals stores the list and searches again, so
                // repeated identical model emissions cost nothing.
                if (!localEntriesChanged.deepEquals(riderFeedItems)) {
                    riderFeedItems = localEntriesChanged.toImmutableList()
                    findProjects(ProjectsUpdateReason.LOCAL_ENTRIES_CHANGED)
                }
            }
        }
    }

    /**
     * Last filtered local entries; each becomes an extra open item on every project found by later
     * searches.
     */
    private var riderFeedItems = emptyList<ApplicationManagerModelLocalEntry>()

    /**
     * Logs the reason and returns at once; the result arrives later through projects.
     */
    internal fun findProjects(reason: ProjectsUpdateReason) {
        Logger.info(strings[11] + reason)
        launch {
            myLock.withLock {
                _projects.emit(findProjects())
            }
        }
    }

    /**
     * Walks every version subkey and every value under it, skipping and logging entries that fail
     * a check instead of aborting the search.
     */
    private fun findProjects(): List<Project> {
        val res = mutableListOf<Project>()

        if (!OS.isWindows())
            return res

        // information about detected local applications
        val localAppsMap = localFeed.detectedItems.value

        // Version subkeys at or above this parsed version use one subkey suffix and no path
        // trimming; older ones use another suffix and trim at a marker.
        val minVsSinceVersion = Version(strings[15])
        val keyPrefix = strings[3]
        for (vsVersion in Win32Integration.listRegKeys(Win32Integration.RegistryHive.RegistryHive_HKCU, keyPrefix)) {
            // Versions with no detected application in the local feed are logged and skipped, so
            // no projects come from them.
            val matchingFeedItem = findVsFeedItem(localAppsMap, strings[32] + vsVersion)

            if (matchingFeedItem == null) {
                Logger.info(strings[4] + vsVersion + strings[18])
                continue
            }

            val prefixFragmentFixed = minVsSinceVersion <= Version(vsVersion)
            val vsSubRootKey = if (prefixFragmentFixed) keyPrefix + "" + vsVersion + strings[13] else keyPrefix + "" + vsVersion + strings[5]
            for (valName in Win32Integration.listRegValues(Win32Integration.RegistryHive.RegistryHive_HKCU, vsSubRootKey)) {
                var filePathValue = Win32Integration.readRegValue(Win32Integration.RegistryHive.RegistryHive_HKCU, vsSubRootKey, valName)
                // older versions append a suffix to the stored file path; cut it off
                val prefixIndex = filePathValue.indexOf(if (prefixFragmentFixed) "" else strings[30])
                // A marker found after position 0 cuts the value, e.g. a marker at index 12 keeps
                // the first 12 chars; -1 (absent) or 0 keeps the value whole.
                if (prefixIndex > 0)
                    filePathValue = filePathValue.take(prefixIndex)

                // Case-insensitive suffix test; any other value is logged and skipped.
                if (!filePathValue.endsWith(strings[28], ignoreCase = true)) {
                    Logger.info(strings[26] + valName + strings[0] + vsSubRootKey + strings[24])

                    continue
                }

                // The expanded path is what gets checked and stored; a change is only logged.
                val expandedPathValue = expandEnvironmentVariables(filePathValue)
                if (filePathValue != expandedPathValue)
                    Logger.info(strings[8] + filePathValue + strings[7] + expandedPathValue)

                val file = File(expandedPathValue)
                // Relative paths are skipped rather than resolved against the working directory.
                if (!file.isAbsolute) {
                    Logger.info(strings[20] + expandedPathValue + strings[29] + valName + strings[16] + vsSubRootKey + strings[31])

                    continue
                }

                // Missing files are skipped so stale registry entries yield no projects.
                if (!file.exists()) {
                    Logger.info(strings[12] + expandedPathValue + strings[27] + valName + strings[16] + vsSubRootKey + strings[9])

                    continue
                }

                var lastModified = file.lastModified()

                val possibleExtensions = listOf(strings[17], strings[21], strings[19])

                // File.lastModified returns 0 for a missing file, so absent related files never
                // raise the value; e.g. base 1000 with related 1500 and 0 gives 1500.
                possibleExtensions.forEach {
                    val relatedPotentiallyUpdatedTime = File(file.canonicalPath + File.separator + file.nameWithoutExtension + it).lastModified()
                    if (relatedPotentiallyUpdatedTime > lastModified)
                        lastModified = relatedPotentiallyUpdatedTime
                }

                val localPath = file.absolutePath
                // Formatted only for the debug line below.
                val lastUsed = Instant.ofEpochMilli(lastModified).toISOString()

                Logger.debug(strings[2] + localPath + strings[14] + lastUsed)

                // Path and repository are both the absolute file path.
                val project = Project(
                        name = file.nameWithoutExtension,
                        path = file.absolutePath,
                        repository = file.absolutePath,
                        lastUsedEpochMillis = Instant.ofEpochMilli(lastModified),
                        projectType = ProjectType.Local,
                )

                // add/update descriptor for VS itself
                project.appendOpenItem(OpenItem.fromFeedItem(matchingFeedItem, ""))

                // add/update 'special component' descriptors as entries
                riderFeedItems.forEach { feedItem ->
                    project.appendOpenItem(OpenItem.fromFeedItem(feedItem.localItem, feedItem.customName))
                }

                res += project
            }
        }

        return res
    }

    /**
     * Both tables are built once, when the companion is first loaded.
     */
    private companion object {
        // string table restored at class load
        private val strings: Array<String> = run {
            // Filled in two passes, each with its own source text, first segment length and key;
            // the cast below holds only if all 33 slots are set.
            val result = arrayOfNulls<String>(33)
            var count = 0
            var source = ""
            var length = source.length
            var chunk = 5
            var pos = -1
            var key = 112
            var secondPass = false
            while (true) {
                // A segment starts one char after the current position; the char right after it
                // gives the next segment's length.
                pos++
                result[count++] = unmask(key, toMaskedChars(source.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = source[pos].code
                    continue
                }
                // After the first source runs out, the loop restarts on the second one, and it
                // stops when that one runs out too.
                if (secondPass)
                    break
                secondPass = true
                source = ""
                length = source.length
                chunk = 25
                pos = -1
                key = 99
            }
            @Suppress("UNCHECKED_CAST")
            (result as Array<String>)
        }

        // string table used by the model collector
        private val modelStrings: Array<String> = run {
            // Same segment scheme as above, but with one source and a fixed key of 24, giving two
            // entries.
            val result = arrayOfNulls<String>(2)
            var count = 0
            val source = ""
            val length = source.length
            var chunk = '/'.code
            var pos = -1
            while (true) {
                pos++
                result[count++] = unmaskModelString(24, toModelMaskedChars(source.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length)
                    break
                chunk = source[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            (result as Array<String>)
        }

        /**
         * Single-char segments get an extra XOR before unmask; an empty segment would throw on
         * chars[0].
         */
        private fun toMaskedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2)
                chars[0] = (chars[0].code xor 0x41).toChar()
            return chars
        }

        /**
         * XORs each char with key xor a mask chosen by index mod 7, e.g. index 8 with key 112 uses
         * 112 xor 123 = 11; interning shares equal results.
         */
        private fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 29
                    1 -> 123
                    2 -> 94
                    3 -> 126
                    4 -> 27
                    5 -> 69
                    else -> 65
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        private fun toModelMaskedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2)
                chars[0] = (chars[0].code xor 0xa).toChar()
            return chars
        }

        /**
         * Same scheme with its own masks, e.g. index 0 with key 24 uses 24 xor 78 = 86.
         */
        private fun unmaskModelString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 78
                    1 -> 86
                    2 -> 55
                    3 -> 22
                    4 -> 101
                    5 -> 122
                    else -> 10
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
