/*
 * Checks that launching a project with its default method, when the only method offered is
 * install-and-open for a tool that is not installed, runs that method directly and reports
 * success. The project manager's state is a fixed Model and its launch calls are recorded. The
 * tool aggregator reports no tools, so nothing counts as installed.
 */
package com.jetbrains.toolbox.viewmodel.projects

import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.project.AvailableToolInstallAndOpenProject
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.project.LaunchMethodPriority
import com.jetbrains.toolbox.project.LaunchMethodWithPriority
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Instant
import okio.Path.Companion.toPath

class SafeProjectLauncherTest {
    @Test
    fun `a project whose tool is not installed opens with install-and-open at once`() = runBlocking {
        val project = FileSystemProject(ProjectId("/home/dev/app"), "app", IconSet.EMPTY, "/home/dev/app".toPath(), null, Instant.fromEpochSeconds(100))
        val installAndOpen = AvailableToolInstallAndOpenProject(LaunchMethodId("install"), ToolId("IDEA-U"))
        // The fourth argument maps the project to its launch methods: here one install-and-open
        // method with priority type OTHER and 0.
        val model = ProjectManager.Model(
            setOf(project), emptySet(), emptyMap(),
            mapOf(project.id to listOf(LaunchMethodWithPriority(installAndOpen, LaunchMethodPriority(LaunchMethodPriority.Type.OTHER, 0)))),
            emptyMap(),
        )
        val launched = mutableListOf<Any?>()
        // Each launch call appends its second argument, the launch method, to launched. Any other
        // name the handler receives raises an error naming it.
        val projects = fake<ProjectManager>("getState" to MutableStateFlow(model)) { name, args ->
            if (name == "launch") launched += args[1] else error(name)
        }
        val tools = object : ToolStateAggregator {
            override suspend fun getTools() = MutableStateFlow(emptyMap<Pair<DevEnvironmentId, ChannelId>, Nothing>())
            override suspend fun getTools(environmentId: DevEnvironmentId) = MutableStateFlow(emptyMap<ChannelId, Nothing>())
        }
        // The runBlocking scope is passed as the launcher's scope, so any coroutine the launcher
        // starts there must finish before runBlocking returns.
        val launcher = SafeProjectLauncherImpl(
            projects, fake<SnackbarManager>(), fake<SettingsManager>(), tools, I18n(Locale.ENGLISH), fake<DevEnvironmentManager>(), this,
        )

        // Allows up to 10 seconds for the launch, and the result must be Success even though no
        // tool is installed.
        assertEquals(SafeProjectLauncher.Result.Success, withTimeout(10.seconds) { launcher.launchProjectWithDefaultMethod(project.id) })
        // Exactly one launch happened, and it used the install-and-open method itself.
        assertEquals(listOf<Any?>(installAndOpen), launched)
    }
}
