/*
 * Turns a preinstalling channel into a preinstalled one. It scans the tool in the preinstalled
 * channel's installation directory, builds a tool instance from what it finds, and overlays that
 * instance with data taken from the preinstalled channel. It then registers the directory with the
 * path manager and returns a Preinstalled event. If the scan or the instance creation yields null,
 * it logs the problem and returns a Failed event with a translated message naming the directory.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.PreinstalledChannel
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass

class PreinstallingStateWorker(
    private val localToolPathManager: LocalToolPathManager,
    private val localToolScanner : LocalToolScanner,
    private val toolInstanceHelper: ToolInstanceHelper
) : ChannelStateWorker<ChannelState.Preinstalling> {
    override val state: KClass<ChannelState.Preinstalling>
        get() = ChannelState.Preinstalling::class

    override suspend fun handle(state: ChannelState.Preinstalling): ChannelEvent {
        val detectedTool = localToolScanner.scanTool(state.preinstalledChannel.installationDirectory)
        // A null scan result means no tool was recognised at the directory, so the state ends as
        // Failed before any instance is built.
        if (detectedTool == null) {
            Logger.error("Couldn't scan tool at ${state.preinstalledChannel.installationDirectory}")
            return ChannelEvent.Failed(trl("Couldn't scan tool at {{path}}", "path" to state.preinstalledChannel.installationDirectory.toString()))
        }

        val toolInstance = toolInstanceHelper.createToolInstanceFromDetected(detectedTool)
        if (toolInstance == null) {
            Logger.error("Couldn't create tool description for tool at ${state.preinstalledChannel.installationDirectory}\n" + detectedTool)
            return ChannelEvent.Failed(trl("Couldn't create tool description for tool at {{path}}", "path" to state.preinstalledChannel.installationDirectory.toString()))
        }

        val patchedToolInstance = patchToolInstance(toolInstance, state.preinstalledChannel)

        // The directory is registered only after both the scan and the instance creation have
        // succeeded, so a failed preinstall registers nothing.
        localToolPathManager.addPathToScan(state.preinstalledChannel.installationDirectory, 0)

        // The state's changeOptions are passed through unchanged next to the patched channel and
        // tool.
        return ChannelEvent.Preinstalled(patchedToolInstance.channel, patchedToolInstance.tool, state.changeOptions)
    }

    private fun patchToolInstance(toolInstance: ToolInstance, preinstalledChannel: PreinstalledChannel): ToolInstance {
        val intellijPlatform = preinstalledChannel.intellijPlatform
        // The map keeps the order of the extensions. When the preinstalled channel has no
        // intellijPlatform, every extension is kept as it is.
        val patchedExtensions = toolInstance.channel.extensions.map {
            return@map if (it is IntelliJChannelExtension && intellijPlatform != null) {
                it.copy(ideDirectories = intellijPlatform.configDirectories)
            } else {
                it
            }

        }

        val patchedChannel = toolInstance.channel.copy(extensions = patchedExtensions)

        // take launch arguments and launch command from the preinstalled channel
        val launchArguments  = preinstalledChannel.launchArguments
        val launchCommand = preinstalledChannel.launchCommand
        // The launch values replace the detected ones with whatever the preinstalled channel
        // holds. The patched extensions from patchedChannel are kept.
        return toolInstance.copy(channel = patchedChannel.copy(launchArguments = launchArguments, launchCommand = launchCommand))
    }
}
