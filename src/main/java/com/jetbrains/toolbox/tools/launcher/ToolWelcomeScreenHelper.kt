package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.tools.model.ChannelId

/**
 * Opens one of an installed IDE's own start dialogs for the welcome page.
 */
interface ToolWelcomeScreenHelper {
    enum class WelcomeScreenDialog { NewProject, OpenProject, VcsCheckout, Plugins, Settings }

    suspend fun showWelcomeScreenDialog(channelId: ChannelId, dialog: WelcomeScreenDialog)
}
