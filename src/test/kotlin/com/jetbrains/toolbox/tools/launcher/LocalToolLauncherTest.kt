/*
 * Checks that LocalToolLauncher refuses to launch a channel that its ToolManager's model doesn't
 * hold. The model has only ide-1, an idle channel whose own launch argument comes on top of the
 * tool's default. The fake manager answers getModel with this model.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import java.nio.file.Files
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import kotlin.test.Test
import kotlin.test.assertFailsWith

class LocalToolLauncherTest {
    private val fileSystem = FileSystem.SYSTEM
    private val directory = Files.createTempDirectory("tools").toOkioPath() / "ide"
    private val channelId = ChannelId("ide-1")
    private val tool = InstalledTool(
        toolId = ToolId("IDE"), toolName = "IDE", icon = null, versionName = "2025.1", majorVersion = null,
        buildNumber = BuildNumber("251.1"), ordinalBuildNumber = null, launchCommandDefault = "bin/ide.sh".toPath(),
        launchArgumentsDefault = listOf("--tool"), supportsRemoteDevelopment = null, javaPath = null, propertiesDetected = false,
    )
    private val model = MutableStateFlow<Map<ChannelId, ChannelState>>(
        mapOf(channelId to ChannelState.Idle(Channel(installationDirectory = directory, launchArguments = listOf("--channel")), tool, ChangeOptions.noChanges))
    )
    /**
     * Any call besides getModel fails with the method's name, so the launcher may only read the
     * model.
     */
    private val toolManager = fake<ToolManager>("getModel" to model) { name, _ -> error("unused: $name") }
    private val launcher = LocalToolLauncher(LinuxProcessLauncher(fileSystem, Processes), toolManager)

    @Test
    fun `a channel the program doesn't hold is not launched`() {
        assertFailsWith<IllegalStateException> {
            // launchTool throws IllegalStateException for the unknown id, and runBlocking rethrows
            // it to assertFailsWith. No script is written in the directory, so nothing could
            // start.
            runBlocking { launcher.launchTool(ChannelId("other"), projectPath = null, wait = true, runAs = null, launchArguments = null) }
        }
    }
}
