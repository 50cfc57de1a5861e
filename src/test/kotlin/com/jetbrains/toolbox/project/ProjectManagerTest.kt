/*
 * Feeds ProjectManagerImpl from stub detectors that each publish a fixed set of detected projects,
 * then reads the merged model from its state flow. Entries with the same project id from different
 * detectors merge into one project that keeps the later lastModified and every source. The
 * existence-check updater marks a project whose directory is missing as deleted. The last test
 * builds a model by hand to check the order sortedLaunchMethods returns.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ProjectManagerTest {
    /**
     * Each detector's state holds the given projects from the start and never changes.
     */
    private fun detector(vararg projects: DetectedProject) = object : ProjectDetector {
        override val state = MutableStateFlow<Collection<DetectedProject>>(projects.toList())
    }

    /**
     * The timestamp also names the channel, so every call gives a distinct source; source(10) has
     * channel c10.
     */
    private fun source(at: Long) = InstalledToolProjectSource(Instant.fromEpochSeconds(at), ToolId("IDEA-U"), null, ChannelId("c$at"))

    @Test
    fun `a project found by two IDEs is listed once, with both sources and the newest date`() = runTest {
        val dir = Files.createTempDirectory("project").toOkioPath()
        val seen = FileSystemProject(ProjectId(dir.toString()), dir.name, IconSet.EMPTY, dir, null, Instant.fromEpochSeconds(10))
        // backgroundScope is cancelled when runTest finishes, so the manager's coroutines need no
        // explicit shutdown.
        val manager = ProjectManagerImpl(
            listOf(
                detector(DetectedProject(seen, setOf(source(10)))),
                detector(DetectedProject(seen.copy(lastModified = Instant.fromEpochSeconds(20)), setOf(source(20)))),
            ),
            listOf(ProjectExistenceCheckUpdater(FileSystem.SYSTEM, backgroundScope)),
            emptyList(),
            ProjectRefreshTriggerImpl(),
            backgroundScope,
        )
        // The state may be empty before the detectors are collected, so the test waits for the
        // first non-empty model.
        val model = manager.state.first { it.projects.isNotEmpty() }
        val project = model.projects.single() as FileSystemProject
        // The copy seen at 20 wins over the one seen at 10.
        assertEquals(Instant.fromEpochSeconds(20), project.lastModified)
        // Both sources, c10 and c20, are kept under the shared project id.
        assertEquals(2, model.projectSources.getValue(seen.id).size)
        assertTrue(manager.checkExists(seen.id))
    }

    @Test
    fun `a project whose directory is gone is marked deleted`() = runTest {
        // Creating and then deleting the directory gives a path that does not exist.
        val dir = Files.createTempDirectory("gone").toOkioPath().also { FileSystem.SYSTEM.delete(it) }
        val gone = FileSystemProject(ProjectId(dir.toString()), "gone", IconSet.EMPTY, dir, null, Instant.fromEpochSeconds(1))
        val manager = ProjectManagerImpl(
            listOf(detector(DetectedProject(gone, setOf(source(1))))),
            listOf(ProjectExistenceCheckUpdater(FileSystem.SYSTEM, backgroundScope)),
            emptyList(),
            ProjectRefreshTriggerImpl(),
            backgroundScope,
        )
        // The deleted flag is set by the updater after detection, so the test waits until a model
        // shows it.
        val model = manager.state.first { it.projects.any { p -> (p as? FileSystemProject)?.deleted == true } }
        assertTrue((model.projects.single() as FileSystemProject).deleted)
    }

    @Test
    fun `the launch method chosen first is the promoted one, then by order`() {
        val open = InstalledToolOpenProject(LaunchMethodId("open"), ChannelId("c"))
        val install = AvailableToolInstallAndOpenProject(LaunchMethodId("install"), ToolId("IDEA-U"))
        val used = InstalledToolOpenProject(LaunchMethodId("used"), ChannelId("u"))
        val id = ProjectId("p")
        val model = ProjectManager.Model(
            emptySet(), emptySet(), emptyMap(),
            mapOf(id to listOf(
                LaunchMethodWithPriority(install, LaunchMethodPriority(LaunchMethodPriority.Type.OTHER, 5L)),
                LaunchMethodWithPriority(used, LaunchMethodPriority(LaunchMethodPriority.Type.USED, 1L)),
                LaunchMethodWithPriority(open, LaunchMethodPriority(LaunchMethodPriority.Type.PROMOTED, 0L)),
            )),
            emptyMap(),
        )
        // PROMOTED comes first despite its value of 0, then USED, then OTHER, even though OTHER
        // carries the highest value, 5.
        assertEquals(listOf(open, used, install), model.sortedLaunchMethods(id))
    }
}
