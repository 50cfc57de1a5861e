package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.launcher.ToolWelcomeScreenHelper
import com.jetbrains.toolbox.tools.model.ChannelId
import org.tinylog.kotlin.Logger

/**
 * Starts the IDE without a project, so it opens on its own welcome screen where each dialog is offered.
 */
class IntelliJWelcomeScreenHelper(private val toolLauncher: ToolLauncher) : ToolWelcomeScreenHelper {
    override suspend fun showWelcomeScreenDialog(channelId: ChannelId, dialog: ToolWelcomeScreenHelper.WelcomeScreenDialog) {
        Logger.info { "Opening the welcome screen of $channelId for $dialog" }
        toolLauncher.launchTool(channelId)
    }
}
