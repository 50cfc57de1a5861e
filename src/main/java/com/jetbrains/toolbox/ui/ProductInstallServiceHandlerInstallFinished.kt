/*
 * After an installation finishes, waits for the tool manager's model to reach a matching state,
 * logs the event, and then launches the installed tool on that channel.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.first
import org.tinylog.Logger

suspend fun ProductInstallServiceHandler.handleInstallFinished(channelId: String, availableTool: AvailableTool) {
    // Suspends until a model value passes the channel predicate, so the launch below cannot run
    // earlier.
    toolManager.model.first(channelPredicate(channelId))
    Logger.info { "Installation finished for ${availableTool.toolId}, launching the tool" }
    toolLaunchManager.launchTool(ChannelId(channelId), availableTool.toolId)
}
