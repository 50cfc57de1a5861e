package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.tools.launcher.ToolWelcomeScreenHelper
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.WelcomeScreenModel
import com.jetbrains.toolbox.viewmodel.WelcomeScreenModelImpl
import kotlinx.coroutines.CoroutineScope

/**
 * Gives the welcome page model of an installed IDE.
 */
interface WelcomeScreenManager {
    fun getModel(channelId: ChannelId): WelcomeScreenModel
}

/**
 * The IDE's start dialogs are opened through the first registered welcome screen helper.
 */
class WelcomeScreenManagerImpl(
    private val toolManager: ToolManager,
    private val projectManager: ProjectManager,
    private val helpers: List<ToolWelcomeScreenHelper>,
    private val coroutineScope: CoroutineScope,
) : WelcomeScreenManager {
    override fun getModel(channelId: ChannelId): WelcomeScreenModel =
        WelcomeScreenModelImpl(channelId, toolManager, projectManager, helpers.first(), coroutineScope)
}
