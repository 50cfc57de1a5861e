// Stand-in for the IDE platform's archive writer, written from the program's calls: zip archives on
// java.util.zip, entries added from files and whole directory trees.
package com.intellij.util.io

import java.io.Closeable
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.isDirectory

abstract class Compressor : Closeable {
  /** Adds [file] as the entry [name]. */
  abstract fun addFile(name: String, file: Path)

  /** Adds everything under [directory], with entry names prefixed by [name] ("" for the root). */
  fun addDirectory(name: String, directory: Path) {
    val prefix = name.trim('/')
    Files.walk(directory).use { paths ->
      paths.sorted().forEach { path ->
        if (path == directory) return@forEach
        val relative = directory.relativize(path).joinToString("/")
        val entryName = if (prefix.isEmpty()) relative else "$prefix/$relative"
        if (path.isDirectory()) addDirectoryEntry(entryName) else addFile(entryName, path)
      }
    }
  }

  protected abstract fun addDirectoryEntry(name: String)

  class Zip(stream: OutputStream) : Compressor() {
    constructor(file: Path) : this(Files.newOutputStream(file))

    private val zip = ZipOutputStream(stream)

    /** Deflate level, 0 (store) to 9 (smallest). */
    fun withLevel(level: Int): Zip = apply { zip.setLevel(level) }

    override fun addFile(name: String, file: Path) {
      val entry = ZipEntry(name.trimStart('/'))
      entry.lastModifiedTime = Files.getLastModifiedTime(file)
      zip.putNextEntry(entry)
      Files.newInputStream(file).use { it.copyTo(zip) }
      zip.closeEntry()
    }

    override fun addDirectoryEntry(name: String) {
      zip.putNextEntry(ZipEntry(name.trimStart('/').trimEnd('/') + "/"))
      zip.closeEntry()
    }

    override fun close() {
      zip.close()
    }
  }
}
