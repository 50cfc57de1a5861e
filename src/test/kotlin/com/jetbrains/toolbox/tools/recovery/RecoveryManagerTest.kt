/*
 * Ties InstallationProgressTrackerFactory and RecoveryManagerImpl to one temporary recovery
 * directory. A tracker records an installation when it starts. retain, given the directories that
 * channels hold, returns those with an unfinished installation.
 */
package com.jetbrains.toolbox.tools.recovery

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.tools.provider.ideBuild
import kotlinx.coroutines.CompletableDeferred
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

/** An installation the program stopped in the middle of is found again at the next start. */
class RecoveryManagerTest {
    private val recoveryDirectory = Files.createTempDirectory("recovery").toOkioPath()
    /**
     * Creates real temporary directories, and reports deletion as already done with true.
     */
    private val fileUtils = object : FileUtils {
        override fun createTempDirectory(prefix: String): java.nio.file.Path = Files.createTempDirectory(prefix)
        override fun asyncDelete(path: java.nio.file.Path) = CompletableDeferred(true)
    }
    private val manager = RecoveryManagerImpl(recoveryDirectory, FileSystem.SYSTEM, fileUtils, Clock.System)
    private val trackers = InstallationProgressTrackerFactory(recoveryDirectory, FileSystem.SYSTEM, manager)
    private val ide = "/tools/ide".toPath()

    @Test
    fun `an unfinished installation is marked for recovery until it finishes`() {
        val tracker = trackers.installationStarted(ideBuild(), ide, "/tmp/unpacked".toPath())
        tracker.backupStarted(null)
        tracker.backupFinished()
        // Only ide has a record; /tools/other has none and is not returned.
        assertEquals(setOf(ide), manager.retain(listOf(ide, "/tools/other".toPath())))
        tracker.installationFinished()
        // Finishing the installation clears its record.
        assertEquals(emptySet(), manager.retain(listOf(ide)))
    }

    @Test
    fun `a record of a directory no channel holds is dropped`() {
        trackers.installationStarted(ideBuild(), ide, "/tmp/unpacked".toPath())
        // A call that leaves ide out drops its record, so the next call, with ide, finds nothing.
        assertEquals(emptySet(), manager.retain(listOf("/tools/other".toPath())))
        assertEquals(emptySet(), manager.retain(listOf(ide)))
    }
}
