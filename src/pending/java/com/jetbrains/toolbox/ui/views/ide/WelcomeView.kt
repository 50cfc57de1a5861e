package com.jetbrains.toolbox.ui.views.ide

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.WelcomeScreenManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.localNavigator

/**
 * Renders the welcome screen for the channel named in Screen.Welcome, leaving the screen when that
 * channel has no state.
 */
class WelcomeView(
    private val welcomeScreenManager: WelcomeScreenManager,
) : UiRenderer<Screen.Welcome> {

    @Composable
    override fun render(data: Screen.Welcome) {

        View(data) {
            val navigator = localNavigator.current

            val modelState = welcomeScreenManager.getModel(data.channelId)
            // Collecting as state recomposes the view on each emission, so state that later turns
            // null also sends the user back.
            val viewState = modelState.state.collectAsState().value

            // back() runs inside LaunchedEffect keyed on Unit, so it fires once while this branch
            // stays composed, not on every recomposition.
            if (viewState == null) {
                // No state for this channel: leave the screen
                LaunchedEffect(Unit) { navigator.back() }
            } else {


                with(section) {

                    basic(padding = PaddingValues(start = getUnit(0.5), end = getUnit(1))) {
                        ToolCard(modelState, viewState)
                    }
                }

                ProjectActions(modelState)

                ProjectsList(modelState, viewState)
            }
        }
    }

}
