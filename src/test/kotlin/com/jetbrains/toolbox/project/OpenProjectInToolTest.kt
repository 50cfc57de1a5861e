/*
 * Sets up a fake IDE whose launcher script writes its arguments to a file, plus an installed tool
 * and an idle channel that point at it. A ProjectManagerImpl is wired through
 * LocalProjectLauncher, LocalToolLaunchManager and ToolProcessManagerImpl to a Linux process
 * launcher. Launching with an InstalledToolOpenProject runs the tool's command relative to the
 * channel's installation directory. The expected arguments are the tool's defaults, then the
 * channel's, then the project directory. Once the project folder is deleted, the same launch must
 * throw.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.LocalToolLaunchManager
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl
import com.jetbrains.toolbox.tools.ToolProcessStateWorkers
import com.jetbrains.toolbox.tools.launcher.LinuxProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.process.workers.LaunchingStateWorker
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Instant
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath

class OpenProjectInToolTest {
  @Test
  fun `a recent project opens in its installed tool with the tool's command, the tool's and channel's arguments and the project's path`() {
    val fs = FileSystem.SYSTEM
    val temp = Files.createTempDirectory("open").toOkioPath()
    val ide = temp / "ide"
    fs.createDirectories(ide / "bin")
    // The script writes all of its arguments, space-separated, to launched.txt beside itself,
    // which is how the test sees the command line.
    fs.write(ide / "bin" / "ide.sh") { writeUtf8("#!/bin/sh\necho \"\$*\" > \"\$(dirname \"\$0\")/launched.txt\"\n") }
    (ide / "bin" / "ide.sh").toFile().setExecutable(true)
    val channelId = ChannelId("ide-1")
    // launchCommandDefault is relative. Together with the channel's installationDirectory, it
    // names ide/bin/ide.sh.
    val tool = InstalledTool(
      toolId = ToolId("IDE"), toolName = "IDE", icon = null, versionName = "2025.1", majorVersion = null,
      buildNumber = BuildNumber("251.1"), ordinalBuildNumber = null, launchCommandDefault = "bin/ide.sh".toPath(),
      launchArgumentsDefault = listOf("--tool"), supportsRemoteDevelopment = null, javaPath = null, propertiesDetected = false,
    )
    // A single idle channel maps the channel id to the installation directory, its extra arguments
    // and the tool.
    val model = MutableStateFlow<Map<ChannelId, ChannelState>>(
      mapOf(channelId to ChannelState.Idle(Channel(installationDirectory = ide, launchArguments = listOf("--channel")), tool, ChangeOptions.noChanges))
    )
    // Only getModel is answered, and any other call on the tool manager throws. The launch must
    // therefore get everything it needs from the model.
    val toolManager = fake<ToolManager> { name, _ -> if (name == "getModel") model else error(name) }
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    try {
      val processes = ToolProcessManagerImpl(ToolProcessStateWorkers(listOf(LaunchingStateWorker(toolManager, LinuxProcessLauncher(fs, Processes)))), scope)
      // The ToolLauncher and AvailableToolsFacade fakes throw on any use, so opening in an
      // installed tool must not go through them.
      val launcher = LocalProjectLauncher(LocalToolLaunchManager(fake<ToolLauncher> { name, _ -> error(name) }, processes), toolManager, fake<AvailableToolsFacade> { name, _ -> error(name) }, fs)
      val projects = ProjectManagerImpl(emptyList(), listOf(ProjectExistenceCheckUpdater(fs, scope)), listOf(launcher), ProjectRefreshTriggerImpl(), scope)
      val dir = temp / "project"
      fs.createDirectories(dir)
      val project = FileSystemProject(ProjectId(dir.toString()), "project", IconSet.EMPTY, dir, null, Instant.fromEpochSeconds(1))
      val open = InstalledToolOpenProject(LaunchMethodId("open-$channelId"), channelId)

      runBlocking {
        projects.launch(project, open)
        // The script runs as a separate process, so the test polls for its file every 50 ms for up
        // to 10 seconds.
        withTimeout(10.seconds) { while (!fs.exists(ide / "bin" / "launched.txt")) delay(50) }
        // trim drops the newline that echo adds. For a project at temp/project, the line reads
        // --tool --channel followed by that path.
        assertEquals("--tool --channel $dir", fs.read(ide / "bin" / "launched.txt") { readUtf8() }.trim())

        // A project whose folder is gone is not opened.
        fs.deleteRecursively(dir)
        // With the folder gone, launch throws ProjectPathDoesNotExistException.
        assertFailsWith<ProjectPathDoesNotExistException> { projects.launch(project, open) }
      }
    } finally {
      // Cancelling the scope stops the process manager's workers started on it.
      scope.cancel()
    }
  }
}
