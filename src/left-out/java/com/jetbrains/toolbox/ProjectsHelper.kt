/*
 * Post-processes lists of Project objects through chainable extension functions. They merge
 * projects that share a path, apply default open items, favorites and hidden state, append
 * dominating application entries, and attach Git VCS info. mergeProjects and removeHidden return
 * new lists, while the others return the same list after changing projects or settings. The
 * strings used for Git config parsing and logging come from a table built once in the init block
 * by mask and decode. getExistingGitVcs memoizes its result per config file path in a concurrent
 * map shared by all callers for the life of the object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.VcsInfo
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

object ProjectsHelper {

  // Cache for Git VCS info, keyed by the absolute path of the inspected file
  private val vcsInfoCache = ConcurrentHashMap<String, VcsInfo>()

  private val strings: Array<String>

  init {
    // Decode the obfuscated string table: two blobs of length-prefixed chunks
    val decoded = arrayOfNulls<String>(23)
    // count runs across both loops, so the second blob's strings land after the first blob's in
    // the 23-slot table; offset starts at -1 so the first increment points at index 0.
    var count = 0
    var blob = ""
    var offset = -1
    var len = 2
    while (true) {
      offset++
      decoded[count++] = decode(123, mask(blob.substring(offset, offset + len)))
      offset += len
      if (offset >= blob.length) break
      // Reads the length prefix of the next chunk; a prefix char with code 5 makes the next
      // substring five characters long, starting one past the prefix.
      len = blob[offset].code
    }
    blob = ""
    offset = -1
    len = 3
    while (true) {
      offset++
      decoded[count++] = decode(77, mask(blob.substring(offset, offset + len)))
      offset += len
      if (offset >= blob.length) break
      len = blob[offset].code
    }
    @Suppress("UNCHECKED_CAST")
    strings = decoded as Array<String>
  }

  /**
   * On Windows the path is lowercased so that paths differing only in letter case fall into one
   * group in mergeProjects; elsewhere the path is used as is.
   */
  private fun getFullPathKey(project: Project): String {
    return if (OS.isWindows()) project.fullPath.lowercase() else project.fullPath
  }

  /**
   * Collapses projects sharing a path key into one. groupBy keeps the first-appearance order of
   * keys. Each group of two or more is sorted with Project.compareByTime, its first element is
   * deep-copied and the others are merged into that copy. Single projects are deep-copied as well,
   * so the result is a new list no longer than the input.
   */
  fun List<Project>.mergeProjects(): List<Project> {
    val list = groupBy { project -> getFullPathKey(project) }
        .mapValues { (_, value) -> value.toMutableList() }
        .values
        .map { projectList ->
          val result = if (projectList.size > 1) {
            projectList.sortWith { o1, o2 -> Project.compareByTime(o1, o2) }
            val p = projectList.first().deepCopy()
            for (i in 1 until projectList.size) {
              p.merge(projectList[i])
            }

            // After merging, the first installed open item, if any, is set as the default key
            // before the open items are sorted.
            val installedItem = p.openItems().firstOrNull { it.installed }
            if (installedItem != null) {
              p.setDefaultOpenItemKey(ApplicationIdAndChannel(installedItem.applicationType, installedItem.channelId))
            }
            p.sortOpenItems()
            p
          } else {
            projectList.first().deepCopy()
          }
          result
        }
    return list
  }

  /**
   * Applies per-path defaults from settings in place; an empty default leaves the project's
   * current default untouched.
   */
  fun List<Project>.setDefaultOpenItems(settings: SelfSettings): List<Project> {
    for (p in this) {
      val d = settings.getDefaultOpenItem(p.fullPath)
      if (!d.isEmpty()) {
        p.setDefaultOpenItemKey(d)
      }
    }
    return this
  }

  /**
   * Writes only settings: for each project recorded as hidden whose lastModified is later than its
   * hide time, the hidden mark is cleared through an update of the settings flow. Projects are not
   * filtered here.
   */
  fun List<Project>.updateHidden(hidden: Map<String, Instant>, settingsManager: SettingsManager): List<Project> {
    for (p in this) {
      val hiddenSince = hidden[p.fullPath]
      if (hiddenSince != null) {
        if (hiddenSince < p.lastModified) {
          settingsManager.getSettings().update { it.markProjectHidden(p.fullPath, false) }
        }
      }
    }
    return this
  }

  fun List<Project>.setupFavorites(favorites: Set<String>): List<Project> {
    for (p in this) {
      p.setFavorite(favorites.contains(p.fullPath))
    }
    return this
  }


  /**
   * Keeps a project only if its hide time is before lastModified; projects absent from the map
   * fall back to Instant.MIN and are kept. Example: hidden at t=10 and modified at t=11 keeps it,
   * while modified at t=9 drops it.
   */
  fun List<Project>.removeHidden(hidden: Map<String, Instant>): List<Project> {
    return filter { p ->
      val hiddenSince = hidden[p.fullPath] ?: Instant.MIN
      hiddenSince < p.lastModified
    }
  }


  /**
   * For each project with open items, looks up dominating local entries for the application type
   * of its first open item, caching them by type in a map local to this call. Each entry is
   * appended unless an open item with the same build and application type already exists. Projects
   * without open items are skipped.
   */
  fun List<Project>.addDominates(localItems: List<ApplicationManagerModelLocalEntry>): List<Project> {
    val cache: MutableMap<String, List<ApplicationManagerModelLocalEntry>?> = mutableMapOf()
    filter { p -> p.openItems().isNotEmpty() }.forEach { p ->
      val type = p.openItems()[0].applicationType
      cache.putIfAbsent(type, ApplicationManagerImpl.findDominatingActivationItem(localItems, type))
      val openItems = p.openItems()
      val di = cache[type]
      if (di != null) {
        for (appEntry in di) {
          val item = OpenItem.fromFeedItem(appEntry.localItem, appEntry.customName)
          val existingItem = openItems.none { oi -> oi.build == item.build && oi.applicationType == item.applicationType }
          if (existingItem) {
            p.appendOpenItem(item)
          }
        }
      }
    }
    return this
  }


  /**
   * Attaches Git info to each project whose lookup yields something other than VcsInfo.NO_VCS;
   * lookups go through the shared cache.
   */
  fun List<Project>.addExistingGitVcs(): List<Project> {
    for (p in this) {
      val vcsInfo = getExistingGitVcs(p)
      if (vcsInfo != VcsInfo.NO_VCS) {
        p.addVcsItem(vcsInfo)
      }
    }
    return this
  }

  /**
   * Looks up the Git VCS info of the project, caching the result per inspected file
   * @param project The project to check
   * @return VcsInfo with Git VCS info if found, or VcsInfo.NO_VCS if not found
   */
  private fun getExistingGitVcs(project: Project): VcsInfo {
    // Get the project's path
    val projectDir = File(project.fullPath)

    // Builds the config path below the project directory from two table entries; its absolute path
    // is the cache key.
    val gitConfigFile = projectDir / strings[1] / strings[9]

    // Check if we have a cached result
    return vcsInfoCache.computeIfAbsent(gitConfigFile.absolutePath) {
      // Any Throwable during the read is logged at info level and the lambda falls through to
      // NO_VCS. Because computeIfAbsent stores that too, a config file that failed or lacked the
      // entry is not read again while this object lives.
      try {
        if (gitConfigFile.exists()) {
          // A line whose trimmed text starts with the table's section marker switches the scan
          // into the target section, and return@forEach moves on to the next line like continue.
          var isTargetSection = false
          gitConfigFile.readLines().forEach { line ->
            if (line.trimIndent().startsWith(strings[17])) {
              isTargetSection = true
              return@forEach
            }
            if (isTargetSection) {
              if (line.startsWith("") && !line.startsWith(strings[3])) {
                isTargetSection = false
              }
              // A section line is split by a regex from the table, with empty pieces dropped. When
              // the first piece equals the expected key and a second piece exists, that piece
              // becomes the VcsInfo and ends the scan at once. A key with nothing after it yields
              // one piece and is ignored.
              val parts = line.split(Regex(strings[6])).filter { it.isNotEmpty() }
              if (parts.size > 1 && parts[0] == strings[21]) {
                return@computeIfAbsent VcsInfo(parts[1])
              }
            }
          }
        }
      } catch (e: Throwable) {
        // If any error occurs, log it and return a VcsInfo with NO_VCS status
        Logger.info(e, strings[16] + project.fullPath + strings[20] + e.message)
      }
      // Cache the NO_VCS result for this file path
      VcsInfo.NO_VCS
    }
  }

  /**
   * Xors a one-character chunk with 0x4f before decode; longer chunks pass through unchanged.
   */
  private fun mask(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x4f).toChar()
    }
    return chars
  }

  /**
   * Xors each char with the key xor a salt chosen by index mod 7. Index 8 gives 8 mod 7 = 1 and
   * salt 81, so with key 123 the char is xored with 123 xor 81 = 42. Interning makes equal decoded
   * strings one shared instance.
   */
  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      val salt = when (i % 7) {
        0 -> 19
        1 -> 81
        2 -> 97
        3 -> 112
        4 -> 118
        5 -> 13
        else -> 79
      }
      chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
  }
}
