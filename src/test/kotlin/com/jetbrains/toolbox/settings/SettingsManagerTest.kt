/*
 * Checks how SettingsManagerImpl saves settings through SettingsStorage to a JSON file in a JUnit
 * temporary directory. Writes go through one manager, and a fresh manager on the same path must
 * read them back. A broken file yields SelfSettings defaults and is moved aside. A file that turns
 * unparsable while a watcher is active must not be replaced by defaults on the next save.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.model.FailedUpdate
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir

class SettingsManagerTest {
    @TempDir
    lateinit var dir: Path

    /**
     * A getter, so the path is built from dir only after JUnit has injected it.
     */
    private val path get() = dir.toOkioPath() / "data" / ".settings.json"
    private val fileSystem = FileSystem.SYSTEM

    @Test
    fun `settings written through the manager are read back after a restart`() {
        // Every update below is written to the file, since a second manager must see all of them.
        val first = SettingsManagerImpl(SettingsStorage(path, fileSystem))
        first.updateSettings { it.copy(autostart = false, proxy = ProxySettings(ProxyType.HTTP, "proxy.local", 3128)) }
        first.updateInternalSettings { it.copy(enabled = true) }
        // A failed self-update is kept with the time until which it is postponed
        val failed = FailedUpdate(BuildNumber("3.4.2.80952"), Instant.fromEpochSeconds(1_800_000_000), FailedUpdate.Reason.Failed.Other("no source"))
        // Nested copy changes only the failed update in the filter and keeps the rest of the
        // update settings.
        first.updateSettings { it.copy(update = it.update.copy(filter = it.update.filter.copy(failedUpdate = failed))) }

        // A new manager on the same file plays the restart; it can only know these values from the
        // file.
        val second = SettingsManagerImpl(SettingsStorage(path, fileSystem)).settings.value
        assertEquals(false, second.autostart)
        assertEquals(ProxySettings(ProxyType.HTTP, "proxy.local", 3128), second.proxy)
        assertEquals(true, second.internal.enabled)
        assertEquals(failed, second.update.filter.failedUpdate)
    }

    @Test
    fun `a broken file gives the defaults and is kept aside`() {
        fileSystem.createDirectories(path.parent!!)
        fileSystem.write(path) { writeUtf8("{ not json") }
        assertEquals(SelfSettings(), SettingsManagerImpl(SettingsStorage(path, fileSystem)).settings.value)
        // The broken content is kept beside the file under the .broken suffix.
        assertTrue(fileSystem.exists(path.parent!! / ".settings.json.broken"))
    }

    @Test
    fun `a file left unparsable while running is not overwritten with the defaults`() = runBlocking {
        // MutableSharedFlow with no replay or buffer makes emit suspend until the manager's
        // collector takes each event.
        val watcher = object : FileSystemWatcher {
            override val events = MutableSharedFlow<FileSystemWatcher.Event>()
            override fun watch(vararg paths: okio.Path) {}
            override fun stopWatching(vararg paths: okio.Path) {}
        }
        // The scope joins runBlocking's context but has its own Job, so cancelling it stops the
        // watch without cancelling the test.
        val scope = CoroutineScope(coroutineContext + Job())
        val manager = SettingsManagerImpl(SettingsStorage(path, fileSystem), path, scope)
        manager.updateSettings { it.copy(autostart = false) }
        manager.watchSettingsFileForChanges(watcher)
        yield() // lets the watch start collecting
        // Truncated JSON that cannot be parsed.
        fileSystem.write(path) { writeUtf8("{ \"autostart\": ") }
        watcher.events.emit(FileSystemWatcher.Event(FileSystemWatcher.EventType.CHANGE, path))
        // Emitted only once the first event has been handled, as the flow has no buffer
        watcher.events.emit(FileSystemWatcher.Event(FileSystemWatcher.EventType.CHANGE, path.parent!! / "other"))
        // This save follows the unparsable change. The file must still hold autostart = false
        // afterwards, so the save must not start from defaults read out of the broken file.
        manager.updateSettings { it.copy(proxy = ProxySettings(ProxyType.HTTP, "proxy.local", 3128)) }
        scope.cancel()
        // A fresh SettingsStorage reads what is on disk, not the manager's in-memory state.
        assertEquals(false, SettingsStorage(path, fileSystem).readSettings().autostart)
    }
}
