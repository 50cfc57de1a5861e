/*
 * Builds a small .tar.gz with Commons Compress and checks what TarGzExtractor does when asked to
 * strip one leading directory: the entries land under the destination without that folder, and
 * each keeps its Unix mode. archive writes each named entry with the content "content of <name>"
 * and the mode given for it.
 */
package com.jetbrains.toolbox.packageextractor

import kotlinx.coroutines.runBlocking
import okio.FileSystem
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.isExecutable
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class TarGzExtractorTest {
    private val temp: Path = Files.createTempDirectory("tar-gz-test")

    private fun archive(vararg entries: Pair<String, Int>): Path {
        val file = temp.resolve("tool.tar.gz")
        TarArchiveOutputStream(GzipCompressorOutputStream(Files.newOutputStream(file))).use { tar ->
            for ((name, mode) in entries) {
                val content = "content of $name".toByteArray()
                // The size goes into the entry before putArchiveEntry, because the tar header
                // records it and the bytes written must match it.
                tar.putArchiveEntry(TarArchiveEntry(name).apply { size = content.size.toLong(); this.mode = mode })
                tar.write(content)
                tar.closeArchiveEntry()
            }
        }
        return file
    }

    @Test
    fun `a package is unpacked without its wrapping folder and keeps its launcher executable`() = runBlocking {
        // Octal 755 is 493, rwxr-xr-x, so the launcher is executable; 644 is 420, rw-r--r--.
        val file = archive("ide-1.0/bin/ide.sh" to "755".toInt(8), "ide-1.0/lib/app.jar" to "644".toInt(8))
        val destination = temp.resolve("out")

        TarGzExtractor(FileSystem.SYSTEM).extract(file, destination, stripDirectories = 1)

        assertTrue(destination.resolve("bin/ide.sh").isExecutable())
        assertEquals("content of ide-1.0/lib/app.jar", destination.resolve("lib/app.jar").readText())
        // Stripping one directory removes "ide-1.0/", so bin/ide.sh and lib/app.jar sit directly
        // under the destination.
        assertTrue(!destination.resolve("ide-1.0").exists())
    }
}
