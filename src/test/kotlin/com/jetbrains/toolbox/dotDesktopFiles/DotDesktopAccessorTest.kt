/*
 * Writes a .desktop file through DotDesktopAccessorImpl in a JUnit temporary home and checks the
 * rewrite rules. Entries from the first map are overwritten on every call, while entries from the
 * second map keep a value the user changed. Extra sections such as a desktop action are dropped.
 * The second call returns the values the file held before. The MIME callback runs only when the
 * MimeType entry changes.
 */
package com.jetbrains.toolbox.dotDesktopFiles

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir

class DotDesktopAccessorTest {
    @TempDir
    lateinit var home: Path

    private val fileSystem = FileSystem.SYSTEM
    private val file by lazy { home.toOkioPath() / "applications" / "app.desktop" }
    private val mimeUpdates = mutableListOf<okio.Path>()
    /**
     * The callback only records the folder it receives, so the test can count MIME refreshes.
     */
    private val accessor = DotDesktopAccessorImpl(fileSystem) { mimeUpdates += it }

    @Test
    fun `entries are rewritten while the user's edits of customizable fields survive`() {
        val first = accessor.ensureDotDesktopFile(file, mapOf("Name" to "App", "Exec" to "/opt/app %u", "MimeType" to ""), mapOf("StartupNotify" to "false"))
        // A new file has no previous values, so the returned map is empty.
        assertEquals(emptyMap(), first)
        // The customizable defaults are written before the fixed entries in the Desktop Entry
        // group.
        assertEquals("[Desktop Entry]\nStartupNotify=false\nName=App\nExec=/opt/app %u\nMimeType=\n", fileSystem.read(file) { readUtf8() })
        assertEquals(listOf(file.parent!!), mimeUpdates)

        // The user turns startup notification on; the program moves to another folder
        fileSystem.write(file) { writeUtf8("[Desktop Entry]\nStartupNotify=true\nName=App\nExec=/opt/app %u\nMimeType=\n[Desktop Action new]\nName=New\n") }
        val previous = accessor.ensureDotDesktopFile(file, mapOf("Name" to "App", "Exec" to "/usr/app %u", "MimeType" to ""), mapOf("StartupNotify" to "false"))

        assertEquals("/opt/app %u", previous["Exec"])
        assertEquals("[Desktop Entry]\nStartupNotify=true\nName=App\nExec=/usr/app %u\nMimeType=\n", fileSystem.read(file) { readUtf8() })
        // The MIME types didn't change, so their cache isn't rebuilt again
        assertEquals(1, mimeUpdates.size)
    }
}
