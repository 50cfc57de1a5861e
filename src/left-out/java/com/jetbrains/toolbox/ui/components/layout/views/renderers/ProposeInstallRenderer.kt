/*
 * Renders the ProposeInstall screen. The screen data's preselected build, channel builds and
 * channel id go to the tool view manager together with a computation scope, and the model it
 * returns drives the ProposeInstall view.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.rememberComputationScope
import com.jetbrains.toolbox.ui.views.ProposeInstall

class ProposeInstallRenderer(
    private val toolViewManager: ToolViewManager
) : UiRenderer<Screen.ProposeInstall> {

    @Composable
    override fun render(data: Screen.ProposeInstall) {
        val computationScope = rememberComputationScope()
        // The screen's feedjetBuilds field is passed as toolChannelBuilds, so only the names
        // differ between the screen data and this call.
        val model = toolViewManager.proposeInstall(
            preselectedBuild = data.toolBuild,
            toolChannelBuilds = data.feedjetBuilds,
            channelId = data.channelId,
            computationScope = computationScope
        )
        ProposeInstall(ViewScope, model)
    }
}
