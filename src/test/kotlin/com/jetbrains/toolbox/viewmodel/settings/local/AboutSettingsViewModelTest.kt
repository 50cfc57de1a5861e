/*
 * Checks the about tab of local settings. Showing log files opens the log file path, and
 * collecting logs opens a zip archive that holds toolbox.log. Collecting from a missing directory
 * opens nothing and shows the failure snackbar. All three steps build a fresh view model but share
 * one RecordingOsIntegration and one snackbar manager, so opened paths and snackbars accumulate
 * across them.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.FileUtilsImpl
import com.jetbrains.toolbox.LocalLogCollectorImpl
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import java.nio.file.Path
import java.util.Locale
import java.util.zip.ZipFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir

class AboutSettingsViewModelTest {
    /**
     * JUnit injects a new temporary directory here for each test.
     */
    @TempDir
    lateinit var dir: Path

    private val snackbars = mutableListOf<SnackbarInfo>()
    private val snackbarManager = object : SnackbarManager {
        override val i18n = I18n(Locale.ENGLISH)
        // Records each snackbar and reports a null result.
        override suspend fun showSnackbar(snackbar: SnackbarInfo): SnackbarResult? { snackbars += snackbar; return null }
    }

    @Test
    fun `the about tab opens the log file and collects the logs into an archive, or says it could not`() = runBlocking {
        val logs = dir.toOkioPath() / "logs"
        FileSystem.SYSTEM.createDirectories(logs)
        // A real log file with content, so the collected archive has an entry to look for.
        FileSystem.SYSTEM.write(logs / "toolbox.log") { writeUtf8("started") }
        val os = RecordingOsIntegration(logs / "toolbox.log")
        val scope = CoroutineScope(Dispatchers.Default)
        try {
            fun model(logDirectory: okio.Path) = LocalAboutSettingsViewModel(RecordingStatistics(), os,
                LocalLogCollectorImpl(FileSystem.SYSTEM, logDirectory, FileUtilsImpl(dir.resolve("tmp"), scope)), snackbarManager, scope)

            model(logs).onShowLogFilesClick()
            assertEquals(listOf(logs / "toolbox.log"), os.opened)

            // join waits for the returned job, so the archive has been opened before the next line
            // reads it.
            model(logs).onCollectLogFilesClick().join()
            val archive = os.opened.last()
            assertTrue(ZipFile(archive.toFile()).use { zip -> zip.getEntry("toolbox.log") != null })
            assertTrue(snackbars.isEmpty())

            model(dir.toOkioPath() / "missing").onCollectLogFilesClick().join()
            // Still two, the log file and the archive: the failed collection opened nothing.
            assertEquals(2, os.opened.size)
            // The only snackbar is the failure one, compared by equality with what
            // failedToCollectLogs builds.
            assertEquals(listOf(snackbarManager.failedToCollectLogs()), snackbars)
        } finally {
            scope.cancel()
        }
    }
}
