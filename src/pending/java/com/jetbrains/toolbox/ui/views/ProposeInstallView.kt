package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ui.rememberComputationScope
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen

/**
 * Renders the install proposal as a wizard whose header and footer are both drawn by the view
 * model from proposeInstall.
 */
class ProposeInstallView(
    private val toolViewManager: ToolViewManager
) : UiRenderer<Screen.ProposeInstall> {

    @Composable
    override fun render(data: Screen.ProposeInstall) {
        // This call is not remembered, so it runs again on every recomposition of the screen.
        val viewModel = toolViewManager.proposeInstall(
            data.toolBuild,
            data.feedjetBuilds,
            data.channelId,
            rememberComputationScope()
        )
        View(navigation = data) {
            section.wizard(
                footer = { viewModel.ProposeInstallFooter() },
                header = { viewModel.ProposeInstallHeader() }
            )
        }
    }

}
