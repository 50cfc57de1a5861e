package com.jetbrains.toolbox.dotDesktopFiles

import okio.FileSystem
import okio.Path

/** Reads and writes `.desktop` files. */
interface DotDesktopAccessor {
  /**
   * Makes the file hold [dotDesktopEntries]; [customizableFields] get their default only when the
   * file doesn't set them yet, so the user's edits survive.
   *
   * @return the entries the file held before
   */
  fun ensureDotDesktopFile(
    dotDesktopFilePath: Path,
    dotDesktopEntries: Map<String, String>,
    customizableFields: Map<String, String> = emptyMap(),
  ): Map<String, String>
}

/** Writes the `[Desktop Entry]` group; a changed MimeType makes [updateMimeTypes] refresh the folder's cache. */
class DotDesktopAccessorImpl(
  private val fileSystem: FileSystem,
  private val updateMimeTypes: (Path) -> Unit,
) : DotDesktopAccessor {
  override fun ensureDotDesktopFile(
    dotDesktopFilePath: Path,
    dotDesktopEntries: Map<String, String>,
    customizableFields: Map<String, String>,
  ): Map<String, String> {
    val previous = readDotDesktopEntries(fileSystem, dotDesktopFilePath)
    val entries = LinkedHashMap<String, String>()
    customizableFields.forEach { (key, default) -> entries[key] = previous[key] ?: default }
    entries.putAll(dotDesktopEntries)
    if (entries != previous) {
      dotDesktopFilePath.parent?.let { fileSystem.createDirectories(it) }
      fileSystem.write(dotDesktopFilePath) {
        writeUtf8(DESKTOP_ENTRY_GROUP + "\n")
        entries.forEach { (key, value) -> writeUtf8("$key=$value\n") }
      }
      if (entries["MimeType"] != previous["MimeType"]) {
        dotDesktopFilePath.parent?.let(updateMimeTypes)
      }
    }
    return previous
  }

}

private const val DESKTOP_ENTRY_GROUP = "[Desktop Entry]"

/** The entries of the file's `[Desktop Entry]` group; empty when there is no file. */
internal fun readDotDesktopEntries(fileSystem: FileSystem, path: Path): Map<String, String> {
  if (!fileSystem.exists(path)) return emptyMap()
  var inGroup = false
  val entries = LinkedHashMap<String, String>()
  fileSystem.read(path) { readUtf8() }.lineSequence().forEach { line ->
    when {
      line.startsWith("[") -> inGroup = line.trim() == DESKTOP_ENTRY_GROUP
      inGroup && '=' in line && !line.startsWith("#") -> entries[line.substringBefore('=').trim()] = line.substringAfter('=').trim()
    }
  }
  return entries
}
