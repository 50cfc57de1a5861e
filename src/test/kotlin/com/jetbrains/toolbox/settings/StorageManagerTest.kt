/*
 * Checks StorageManager, which keeps a Storage value in a state flow and saves it to a JSON file
 * in a temporary directory. Changes made through the storage flow and setToolFreshness must be
 * read back by a new manager on the same path. A broken file yields Storage defaults. Tool
 * freshness does not step back to an earlier stage.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.datetime.LocalDate
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir

class StorageManagerTest {
    @TempDir
    lateinit var dir: Path

    /**
     * A getter, so dir is read only after JUnit has set it.
     */
    private val path get() = dir.toOkioPath() / "data" / ".storage.json"
    private val fileSystem = FileSystem.SYSTEM

    // Unconfined: each change is saved before the call that made it returns.
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    @AfterTest
    fun stop() = scope.cancel()

    @Test
    fun `stored state survives a restart`() {
        val first = StorageManager(path, fileSystem, scope)
        // Assigning the flow's value is itself the change that gets saved.
        first.storage.value = first.storage.value.copy(lastStartedBuildNumber = BuildNumber("3.4.2.80952"), mainPageTab = Tab.Projects)
        first.setToolFreshness(ToolId("IDEA-U"), LocalDate(2025, 1, 5), Freshness.Explored)

        // A second manager on the same file, read right after the first's changes.
        val second = StorageManager(path, fileSystem, scope).storage.value
        assertEquals(BuildNumber("3.4.2.80952"), second.lastStartedBuildNumber)
        assertEquals(Tab.Projects, second.mainPageTab)
        assertEquals(Freshness.Explored, second.toolFreshness.getValue(ToolId("IDEA-U")).freshness)
    }

    @Test
    fun `a broken file gives the defaults and freshness only moves forward`() {
        fileSystem.createDirectories(path.parent!!)
        // Writes invalid JSON before the manager first reads the file.
        fileSystem.write(path) { writeUtf8("{ not json") }
        val manager = StorageManager(path, fileSystem, scope)
        assertEquals(Storage(), manager.storage.value)

        val tool = ToolId("PyCharm")
        manager.setToolFreshness(tool, null, Freshness.Installed)
        // Revealed comes after Installed here, and is ignored because freshness does not move
        // backwards.
        manager.setToolFreshness(tool, null, Freshness.Revealed)
        assertEquals(Freshness.Installed, manager.storage.value.toolFreshness.getValue(tool).freshness)
        // An Installed entry no longer counts as fresh.
        assertFalse(manager.storage.value.toolFreshness.getValue(tool).isFresh())
    }
}
