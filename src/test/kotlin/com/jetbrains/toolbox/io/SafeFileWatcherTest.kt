/*
 * Checks that a watch on a file whose folder does not exist yet still reports changes once the
 * folder is created. The watcher comes from a Koin container built from fileWatcherModule, with
 * the real file system and an IO scope. Two event waits start before any write: one for a file
 * next to the missing folder, which shows the parent watch is live, and one for the settings file.
 * The loops keep writing until each wait completes, so no single write has to be the one that gets
 * reported. The scope and the container are closed at the end.
 */
package com.jetbrains.toolbox.io

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir
import org.koin.dsl.koinApplication
import org.koin.dsl.module

class SafeFileWatcherTest {
    @Test
    fun `a file is watched even when its folder appears only later`(@TempDir home: Path) = runBlocking {
        // SupervisorJob keeps one failing child from cancelling the others; the scope is cancelled
        // at the end so the watcher's coroutines stop.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val koin = koinApplication {
            modules(module {
                single<FileSystem> { FileSystem.SYSTEM }
                single<CoroutineScope> { scope }
            }, fileWatcherModule)
        }.koin
        val watcher = koin.get<FileSystemWatcher>()
        val settings = home.toOkioPath() / "data" / ".settings.json"

        watcher.watch(settings)
        val event = async { watcher.events.first { it.path == settings } }
        val beside = home.toOkioPath() / "beside"
        val parentWatched = async { watcher.events.first { it.path == beside } }
        // Both loops share one 10-second limit; if either event never arrives, the timeout fails
        // the test.
        withTimeout(10.seconds) {
            // The folder is missing, so its parent is watched for it: write beside it until that watch reports it
            while (!parentWatched.isCompleted) {
                FileSystem.SYSTEM.write(beside) { writeUtf8("{}") }
                delay(100.milliseconds)
            }
            // Creating the folder is the change that the parent watch has to pick up.
            FileSystem.SYSTEM.createDirectories(settings.parent!!)
            // The folder's watch is set up in the background: write until it reports the file
            while (!event.isCompleted) {
                FileSystem.SYSTEM.write(settings) { writeUtf8("{}") }
                delay(100.milliseconds)
            }
        }
        // The event has already completed, so await returns at once.
        assertEquals(settings, event.await().path)
        scope.cancel()
        koin.close()
    }
}
