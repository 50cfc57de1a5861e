/*
 * Keeps a per-application launcher file in a shared links folder in step with install, change,
 * refresh and uninstall events. Every event handler funnels into one mutex-guarded create or
 * remove routine. Creation deletes the link recorded in the channel's marker file, resolves a new
 * path, records it in the marker, then either links to the application's own launcher or writes a
 * generated script. Removal deletes the recorded link and, if it differs, the freshly resolved
 * path too. All texts come from tables built by XOR-ing chunked strings with a key and a
 * position-cycled mask.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class OSShellLaunchers(
  private val mySelfSettings: SettingsManagerImpl,
  private val myNameResolver: OSShellLaunchersScriptNameResolver,
) : ApplicationHandler() {

  /**
   * Serializes create and remove within this instance, so marker reads, marker writes and link
   * deletions for an item do not interleave.
   */
  private var myLock = Mutex()

  override fun getName(): String = STRINGS[8]

  override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
    createShellScript(item)
  }

  override suspend fun onApplicationChanged(
    item: LocalFeedItem,
    previous: LocalFeedItem,
    progress: ActionProgress,
  ) {
    createShellScript(item)
  }

  /**
   * Does nothing, so this handler keeps the launcher until uninstall.
   */
  override suspend fun onApplicationRemoved(item: LocalFeedItem) {}

  override suspend fun onApplicationUninstalled(item: LocalFeedItem) {
    removeShellScript(item)
  }

  override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
    createShellScript(item)
  }

  suspend fun createShellScript(item: LocalFeedItem) {
    myLock.withLock {
      val isJetBrains = item.feedItem.intelliJPlatform != null
      val isCustom = item.feedItem.applicationType == STRINGS[10]

      // Items with neither a platform descriptor nor the custom type return before the marker is
      // touched.
      if (!isJetBrains && !isCustom) {
        return
      }
      // Deleting the recorded link first stops renames from leaving stale links. For example, with
      // marker path A and new path B, A is deleted and the marker is rewritten with B. If the new
      // path is null, the old link and marker are already gone and nothing new is written.
      val oldShellLaunchFileName = loadAndRemoveLinkFile(item)
      val mustBeNewFileName = resolveLinkFileName(item) ?: return

      // Remember the link path in the marker file so the link can be removed later.
      val fileToWriteOldFileName = resolveMarkerFile(item)
      fileToWriteOldFileName.parentFile.mkdirs()
      // The marker is written before the link exists, so a failed link creation still leaves its
      // path recorded for later removal.
      fileToWriteOldFileName.writeText(mustBeNewFileName)

      val linkFile = File(mustBeNewFileName)
      linkFile.parentFile.mkdirs()

      // Custom applications get a link to the launcher script inside the application directory.
      if (isCustom) {
        // Any other OS reaches error(), which sits outside runCatching, so the exception leaves
        // createShellScript.
        runInterruptible(Dispatchers.IO) {
          val target: Path =
            if (OS.isLinux()) {
              Path.of(
                item.applicationDir,
                LinkStrings.TABLE[8],
                LinkStrings.TABLE[15],
                LinkStrings.TABLE[11],
                LinkStrings.TABLE[3],
              )
            } else if (OS.isMac()) {
              Path.of(
                item.applicationDir,
                LinkStrings.TABLE[12],
                LinkStrings.TABLE[5],
                LinkStrings.TABLE[7],
                LinkStrings.TABLE[10],
              )
            } else if (OS.isWindows()) {
              Path.of(
                item.applicationDir,
                LinkStrings.TABLE[5],
                LinkStrings.TABLE[7],
                LinkStrings.TABLE[13],
              )
            } else {
              error(LinkStrings.TABLE[2])
            }
          // Write and symlink failures are only logged, not rethrown.
          runCatching {
              if (OS.isWindows()) {
                // On Windows, write a script pointing at the target
                linkFile.writeText(
                  "${LinkStrings.TABLE[14]}$target${LinkStrings.TABLE[6]}".trimMargin(),
                  OS.systemCharset,
                )
                Logger.info("${LinkStrings.TABLE[9]}$linkFile${LinkStrings.TABLE[16]}$target")
              } else {
                // On Linux/macOS, create symlink
                Files.createSymbolicLink(linkFile.toPath(), target)
                Logger.info("${LinkStrings.TABLE[1]}$linkFile${LinkStrings.TABLE[0]}$target")
              }
            }
            .onFailure { error -> Logger.error(error, LinkStrings.TABLE[4]) }
        }
        // Returns here so custom items never also get a generated script.
        return
      }

      // Only generation is inside runCatching; an exception from writeText or the permission calls
      // in onSuccess propagates to the caller.
      kotlin
        .runCatching { OSShellLaunchersGenerator.generateShellScript(item) }
        .onSuccess { scriptContent ->
          linkFile.writeText(scriptContent, OS.systemCharset)
          if (!OS.isWindows()) {
            // Sets read and execute for everyone, but write for the owner only.
            linkFile.setReadable(true, false)
            linkFile.setWritable(true, true)
            linkFile.setExecutable(true, false)
          }
          Logger.debug("${STRINGS[6]}$linkFile")
        }
        .onFailure { t -> Logger.error(t, STRINGS[1]) }
    }
  }

  private suspend fun removeShellScript(item: LocalFeedItem) {
    myLock.withLock {
      if (
        item.feedItem.intelliJPlatform == null &&
          item.feedItem.applicationType != STRINGS[11]
      ) {
        return
      }

      val oldName = loadAndRemoveLinkFile(item)
      val linkPath = resolveLinkFileName(item)
      if (linkPath == null) {
        return
      }
      // When the marker held the same path, loadAndRemoveLinkFile already deleted it.
      if (oldName != linkPath) { //otherwise, we've just removed this file
        File(linkPath).delete()
        Logger.debug("${STRINGS[0]}$linkPath")
      }
    }
  }

  /**
   * Returns the path of the link file for the item.
   *
   * @return null if the links folder or a valid item name can't be resolved.
   */
  private fun resolveLinkFileName(item: LocalFeedItem): String? {
    // Returns null when no links folder is configured.
    val dir = mySelfSettings.shellLinksFolderOrDefault ?: return null
    val linkFilename = myNameResolver.resolveItemPath(item)
    if (linkFilename == null) {
      Logger.debug("${STRINGS[9]}$item${STRINGS[2]}")
      return null
    }
    if (!linkFilename.isAllowedFilename()) {
      Logger.debug("${STRINGS[5]}$linkFilename${STRINGS[15]}")
      return null
    }

    // Joins the folder and name with the platform separator.
    val path = "$dir${File.separator}$linkFilename"
    return path
  }

  // Deletes the link recorded in the marker file and the marker itself; returns the recorded path
  // or an empty string.
  private fun loadAndRemoveLinkFile(item: LocalFeedItem): String {
    var oldName = ""
    val oldLinkFilePath = resolveMarkerFile(item)

    // A missing marker, or one of 1024 bytes or more, is deleted without deleting any link, and
    // the empty string is returned.
    if (oldLinkFilePath.exists() && oldLinkFilePath.length() < 1024) {
      oldName = oldLinkFilePath.readText()
      File(oldName).delete()
      Logger.debug("${STRINGS[14]}$oldName")
    }
    oldLinkFilePath.delete()
    return oldName
  }

  /**
   * The marker sits in the channel directory, so there is one per channel.
   */
  fun resolveMarkerFile(item: LocalFeedItem): File =
    File(item.channel.channelDirectory, STRINGS[7])

  private companion object {
    // Built when the class is initialized, using launcherMask for the position-dependent part.
    val STRINGS: Array<String> = decodeStringTable("", 36, 59, "", 15, 112, 0x67, ::launcherMask)
  }

  // Decoded separately, on first use by the custom application branch.
  private object LinkStrings {
    val TABLE: Array<String> = decodeStringTable("", 4, 72, "", 3, 14, 0x39, ::linkMask)
  }
}

// Builds a table of encoded texts. Each data string holds chunks: the first has the given length,
// every later one is preceded by a char holding its length.
@Suppress("UNCHECKED_CAST")
private fun decodeStringTable(
  first: String,
  firstLength: Int,
  firstKey: Int,
  second: String,
  secondLength: Int,
  secondKey: Int,
  shortMask: Int,
  mask: (Int) -> Int,
): Array<String> {
  // Both segments share one 17-slot table; the cast assumes the chunks fill every slot.
  val table = arrayOfNulls<String>(17)
  // The returned index is the slot after the first segment's last chunk, so the second segment
  // continues from there.
  val next = decodeSegment(first, firstLength, firstKey, shortMask, mask, table, 0)
  decodeSegment(second, secondLength, secondKey, shortMask, mask, table, next)
  return table as Array<String>
}

private fun decodeSegment(
  data: String,
  firstLength: Int,
  key: Int,
  shortMask: Int,
  mask: (Int) -> Int,
  table: Array<String?>,
  start: Int,
): Int {
  var next = start
  var length = firstLength
  var index = 0
  while (true) {
    // For example, data "ab" + char(1) + "c" with firstLength 2 yields "ab", then reads length 1
    // and yields "c".
    table[next++] = decodeChars(key, data.substring(index, index + length).toCharArray(), shortMask, mask)
    index += length
    if (index >= data.length) {
      return next
    }
    length = data[index].code
    index++
  }
}

private fun decodeChars(key: Int, chars: CharArray, shortMask: Int, mask: (Int) -> Int): String {
  // Single-char chunks get an extra XOR with shortMask before the main pass.
  if (chars.size < 2) {
    chars[0] = (chars[0].code xor shortMask).toChar()
  }
  for (i in chars.indices) {
    // Each char is XOR-ed with key XOR mask(i); the mask repeats every 7 positions, so i = 8 uses
    // the mask for index 1.
    chars[i] = (chars[i].code xor (key xor mask(i))).toChar()
  }
  // Interning makes equal decoded texts share one instance.
  return String(chars).intern()
}

private fun launcherMask(index: Int): Int =
  when (index % 7) {
    0 -> 91
    1 -> 110
    2 -> 10
    3 -> 35
    4 -> 66
    5 -> 106
    else -> 103
  }

/**
 * Cycle of seven values used only for LinkStrings.
 */
private fun linkMask(index: Int): Int =
  when (index % 7) {
    0 -> 21
    1 -> 31
    2 -> 5
    3 -> 8
    4 -> 92
    5 -> 1
    else -> 57
  }
