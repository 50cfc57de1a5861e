/*
 * Runs the VM options updater on a dispatcher that only queues work, so the test decides when the
 * updater's coroutines run. Two heap saves happen back to back. Between them the channel model
 * changes to a Refreshing state for the first save, and only after both saves does the queued work
 * run. The result is read back from ide.vmoptions through the same manager, and the later value,
 * 20480m, must be there. The manager, the model and the file all use the one temp directory in
 * dir.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import java.nio.file.Files
import kotlin.coroutines.CoroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path.Companion.toOkioPath

/** The VM options loop does not write a heap saved on the way over the file a newer save already wrote. */
class VmOptionsUpdaterLoopTest {
    /**
     * The ide installation folder, ide.vmoptions beside it and the validator's ports path all live
     * under this directory.
     */
    private val dir = Files.createTempDirectory("vmoptions-loop").toOkioPath()
    private val tool = InstalledTool(
        toolId = ToolId("IDEA-U"), toolName = "IDE", icon = null, versionName = "2024.1", majorVersion = null,
        buildNumber = BuildNumber("241.1"), ordinalBuildNumber = null, launchCommandDefault = null,
        supportsRemoteDevelopment = null, javaPath = null, propertiesDetected = false,
    )
    /**
     * Every channel built here has the same installation directory, so the channels differ only in
     * the xmx carried by their IntelliJ extension.
     */
    private fun channel(xmx: String) =
        Channel(installationDirectory = dir / "ide", extensions = listOf(IntelliJChannelExtension(defaultVmOptionsLocation = false, xmx = xmx)))

    /** Holds what the loop dispatches, so the test runs it when the saves are done. */
    private val dispatched = ArrayDeque<Runnable>()
    /**
     * dispatch never runs the block; it only queues it. Nothing launched on
     * CoroutineScope(dispatcher) runs until runDispatched is called.
     */
    private val dispatcher = object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) = dispatched.addLast(block)
    }

    /**
     * Runs queued blocks oldest first until the queue is empty, including blocks queued by the
     * ones it runs; it returns on the first empty poll.
     */
    private fun runDispatched() {
        while (true) (dispatched.removeFirstOrNull() ?: return).run()
    }

    @Test
    fun `the heap saved on the way to 20480 is not written after the 20480 save`() = runBlocking {
        val id = ChannelId("ide")
        // The model starts Idle at 2560m, which matches the file written below.
        val model = MutableStateFlow<Map<ChannelId, ChannelState>>(mapOf(id to ChannelState.Idle(channel("2560m"), tool, ChangeOptions.noChanges)))
        val manager = VmOptionsManagerImpl(FileSystem.SYSTEM, VmOptionsValidator(FileSystem.SYSTEM, dir / "ports"))
        FileSystem.SYSTEM.write(dir / "ide.vmoptions") { writeUtf8("-Xmx2560m\n") }
        // The fake ToolManager answers getModel with the state flow above, so later assignments to
        // model.value are what the updater observes.
        val updater = VmOptionsUpdater(manager, fake<ToolManager>("getModel" to model), ExecutablePathProvider { "/opt/app" }, FileSystem.SYSTEM, CoroutineScope(dispatcher))
        // Runs whatever the updater queued while being built, so that work is already done before
        // the first save.
        runDispatched()
        // A save writes the file, then changes the channel, which starts a refresh; the next save's write comes before
        // the loop sees that change
        updater.applySettings(ToolInstance(channel("2560m"), tool), false, "2048m", IDEDirectories())
        // The model now shows the first save's 2048m channel as Refreshing, while the updater's
        // queued reaction to it has not run yet.
        model.value = mapOf(id to ChannelState.Refreshing(channel("2048m"), tool, ChangeOptions.noChanges))
        updater.applySettings(ToolInstance(channel("2048m"), tool), false, "20480m", IDEDirectories())
        // Both saves are done; only now does all the queued work run, in queue order.
        runDispatched()
        assertEquals("20480m", manager.createProvider(dir / "ide.vmoptions").xmx?.value)
    }
}
