/*
 * Answers the Uninstalling state with Uninstalled or UninstallFailed. The handlers are asked in
 * list order, and the first answer other than Success or NotSupported ends the work with that
 * result. Only when every handler passes is the removal chosen: the first external uninstaller
 * that supports the tool gets the channel's installation directory, and otherwise the tool
 * uninstaller gets the tool instance.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState.Uninstalling
import com.jetbrains.toolbox.tools.model.ExternalUninstaller
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlin.reflect.KClass
import org.tinylog.kotlin.Logger

/**
 * Removes a tool: every uninstall handler runs first and any failure stops the removal (NotSupported
 * is a handler with nothing to do for this tool); then the tool's own uninstaller, when one supports it, or the default one removes the directory.
 */
class UninstallStateWorker(
    private val uninstallHandlers: List<ToolUninstallHandler>,
    private val externalUninstallers: List<ExternalUninstaller>,
    private val toolUninstaller: ToolUninstaller,
) : ChannelStateWorker<Uninstalling> {

    /**
     * The state class this worker answers for.
     */
    override val state: KClass<Uninstalling>
        get() = Uninstalling::class

    override suspend fun handle(state: Uninstalling): ChannelEvent {
        // Built once, so every handler and the default uninstaller get the same instance.
        val toolInstance = state.toToolInstance()
        val moniker = state.channel.displayNameWithVersion(state.tool)
        uninstallHandlers.forEach { handler ->
            val result = handler.onUninstall(toolInstance)
            // Any other result returns at once, so later handlers and the removal never run.
            // Handlers that already ran are not undone here.
            if (result != UninstallResult.Success && result != UninstallResult.NotSupported) {
                Logger.warn("${handler::class.simpleName} stopped the removal of $moniker: $result")
                return ChannelEvent.UninstallFailed(result)
            }
        }
        // find takes the first supporting uninstaller in list order. When none supports the tool,
        // the elvis falls back to the default uninstaller, with null as its second argument.
        val externalUninstaller = externalUninstallers.find { it.supports(state.tool) }
        val result = externalUninstaller?.uninstall(state.channel.installationDirectory)
            ?: toolUninstaller.uninstall(toolInstance, null)
        return when (result) {
            // UninstallerStarted also counts as done, so an uninstaller that was only started is
            // reported as Uninstalled without any waiting.
            UninstallResult.Success, UninstallResult.UninstallerStarted -> ChannelEvent.Uninstalled
            else -> {
                Logger.warn("Couldn't uninstall $moniker: $result")
                ChannelEvent.UninstallFailed(result)
            }
        }
    }
}
