/*
 * Runs ToolManagerProtocolHandler with a real Linux process launcher and a model that holds one
 * idle channel, ide-1, installed in a temporary directory. The tool's launch command is a shell
 * script, written in init, that appends its arguments to launched.txt, so every launch leaves a
 * line. launches polls that file until the expected number of lines is there.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.common.SimpleRateLimiter
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.launcher.LinuxProcessLauncher
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import java.net.URI
import java.nio.file.Files
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** A jetbrains:// link that names an installed tool's channel starts that tool with the link; downloads only from the known hosts. */
class ToolManagerProtocolHandlerTest {
    private val fileSystem = FileSystem.SYSTEM
    /**
     * launches reads launched.txt from this directory, so the test relies on the tool being
     * started with this directory as its working directory.
     */
    private val directory = Files.createTempDirectory("tools").toOkioPath() / "ide"
    private val tool = InstalledTool(
        toolId = ToolId("IDE"), toolName = "IDE", icon = null, versionName = "2025.1", majorVersion = null,
        buildNumber = BuildNumber("251.1"), ordinalBuildNumber = null, launchCommandDefault = "bin/ide.sh".toPath(),
        supportsRemoteDevelopment = null, javaPath = null, propertiesDetected = false,
    )
    private val tools = MutableStateFlow<Map<ChannelId, ChannelState>>(
        mapOf(ChannelId("ide-1") to ChannelState.Idle(Channel(installationDirectory = directory), tool, ChangeOptions.noChanges))
    )

    /**
     * The other collaborators are fakes.
     */
    private val handler = ToolManagerProtocolHandler(
        LinuxProcessLauncher(fileSystem, Processes), tools, fake(), fake(), SimpleRateLimiter(),
        FeatureUsageLogger(1, "session", "1.0", 0) {}, fake(), fake(),
    )

    init {
        fileSystem.createDirectories(directory / "bin")
        // The escaped $* hands the shell its arguments joined by spaces, so each launch adds one
        // line.
        fileSystem.write(directory / "bin" / "ide.sh") { writeUtf8("#!/bin/sh\necho \"\$*\" >> launched.txt\n") }
        (directory / "bin" / "ide.sh").toFile().setExecutable(true)
    }

    /**
     * Checks every 50 ms, for at most ten seconds, until there are count non-empty lines. The
     * filter drops the empty string left after the final newline.
     */
    private suspend fun launches(count: Int): List<String> = withTimeout(10_000) {
        val file = directory / "launched.txt"
        var lines = emptyList<String>()
        while (lines.size < count) {
            delay(50)
            if (fileSystem.exists(file)) lines = fileSystem.read(file) { readUtf8() }.lines().filter { it.isNotEmpty() }
        }
        lines
    }

    @Test
    fun `a link to a channel opens its tool, a download link only from a known host`() = runBlocking {
        val open = "jetbrains://ide-1.tool/open?file=a.txt"
        // The link's host is the channel id followed by .tool.
        assertTrue(handler.canHandle(URI(open)))
        handler.handle(URI(open))
        assertEquals(listOf(open), launches(1))

        // A host outside the known ones must launch nothing; the final check confirms this by
        // finding only two lines.
        handler.handle(URI("jetbrains://ide-1.tool/download?url=https://elsewhere.example/p.zip"))
        val download = "jetbrains://ide-1.tool/download?url=https://primary.downloads.example/p.zip"
        handler.handle(URI(download))
        // The accepted download starts the tool with matterhornProjectOpener and the link as its
        // arguments.
        assertEquals(listOf(open, "matterhornProjectOpener $download"), launches(2))
    }
}
