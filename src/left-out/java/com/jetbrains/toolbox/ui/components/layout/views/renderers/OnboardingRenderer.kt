/*
 * Renders the onboarding screen by building an onboarding model from the app view manager. The
 * model gets a computation scope, a flag taken from the screen and a remembered completion
 * callback that navigates away. OnboardingScreen is then shown with that model.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.rememberComputationScope
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.onboarding.OnboardingScreen

class OnboardingRenderer(
    private val toolboxAppViewManager: ToolboxAppViewManager,
    private val screenManager: ScreenManager,
    private val uiGlobalStateManager: UIGlobalState,
) : UiRenderer<Screen.Onboarding> {

    @Composable
    override fun render(data: Screen.Onboarding) {
        val navigator = LocalNavigator.current
        val coroutineScope = rememberComputationScope()

        val hideFullWindowScreenChild = data.isEnterpriseBlockedScreen

        // Remembered per navigator and renderer, uiGlobalStateManager.state.value is read only
        // when the callback runs, so the second navigation targets the modal state current at that
        // moment, not at composition.
        val onboarding = remember(navigator, this) {
            {
                // Go to the normal screen first, then to the screen of the current global modal state
                navigator.navigate(screenManager.toScreen(UIModalState.Normal), true)
                navigator.navigate(
                    screenManager.toScreen(uiGlobalStateManager.state.value),
                    true
                )
            }
        }
        // This call is not wrapped in remember, so toolboxAppViewManager.onboarding is called
        // again on every recomposition of render.
        val model = toolboxAppViewManager.onboarding(coroutineScope, hideFullWindowScreenChild, onboarding)
        OnboardingScreen(ViewScope, model)
    }
}
