/*
 * Unpacks a gzip-compressed tar on the IO dispatcher into the normalized absolute destination,
 * then strips the requested number of wrapper levels with stripDirectories. Extraction stops with
 * IllegalStateException when an entry's path, its parent or a link target resolves outside the
 * destination. Entries written before that point stay on disk.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.FileExtension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * Unpacks .tar.gz packages, keeping the executable bits and symbolic links of the entries.
 */
class TarGzExtractor(private val fileSystem: FileSystem) : PackageExtractor {
    override val supportedArchiveExtensions: Set<FileExtension>
        get() = setOf(FileExtension("tar.gz"))

    override suspend fun extract(archive: Path, destinationDirectory: Path, stripDirectories: Int) = withContext(Dispatchers.IO) {
        val root = destinationDirectory.toAbsolutePath().normalize()
        TarArchiveInputStream(GzipCompressorInputStream(Files.newInputStream(archive).buffered())).use { tar ->
            while (true) {
                val entry: TarArchiveEntry = tar.nextEntry ?: break
                ensureActive()
                // A name such as ../x normalizes to a path beside root, which the check below
                // rejects.
                val target = root.resolve(entry.name).normalize()
                check(target.startsWith(root)) { "Entry ${entry.name} is outside of $root" }
                when {
                    entry.isDirectory -> Files.createDirectories(target)
                    entry.isSymbolicLink -> {
                        Files.createDirectories(target.parent)
                        // The target is resolved from the real parent, so a relative ../lib is
                        // checked against where it will really point. The link itself stores the
                        // raw linkName.
                        val linkTarget = target.parent.toRealPath().resolve(entry.linkName).normalize()
                        check(linkTarget.startsWith(root.toRealPath())) { "Link ${entry.name} points outside of $root" }
                        Files.createSymbolicLink(target, target.fileSystem.getPath(entry.linkName))
                    }
                    else -> {
                        Files.createDirectories(target.parent)
                        check(target.parent.toRealPath().startsWith(root.toRealPath())) { "Entry ${entry.name} is outside of $root" }
                        Files.newOutputStream(target).use { tar.copyTo(it) }
                        // The mask holds the execute bits of owner, group and others: mode 755
                        // passes and 644 does not.
                        if (entry.mode and 0b001_001_001 != 0) setExecutable(target)
                    }
                }
            }
        }
        // Runs on the whole tree, after the tar stream has been closed.
        stripDirectories(fileSystem, root.toOkioPath(), stripDirectories)
    }

    private fun setExecutable(file: Path) {
        // Passing false for ownerOnly makes the file executable for everyone, not only for its
        // owner.
        file.toFile().setExecutable(true, false)
    }
}
