/*
 * Renders the end user agreement screen. It gets the agreement view model from
 * toolboxAppViewManager and gives EndUserAgreement a callback that first navigates to the screen
 * for the Normal modal state and then to the screen for the current global UI state.
 */
package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.EndUserAgreement

/**
 * UI renderer for end user agreement screen
 *
 * @constructor
 * - [toolboxAppViewManager] access to end user agreement state
 * - [screenManager] access to toolbox state
 * - [uiGlobalStateManager] UIGlobalState manager
 *
 */
class EndUserAgreementRenderer(
  private val toolboxAppViewManager: ToolboxAppViewManager,
  private val screenManager: ScreenManager,
  private val uiGlobalStateManager: UIGlobalState,
) : UiRenderer<Screen.EndUserAgreement> {

  @Composable
  override fun render(data: Screen.EndUserAgreement) {
    val navigator = LocalNavigator.current
    // The view model is fetched on every composition, not remembered.
    val viewModel = toolboxAppViewManager.endUserAgreement()
    EndUserAgreement(
      ViewScope, viewModel, remember(navigator, this) {
        {
          navigator.navigate(screenManager.toScreen(UIModalState.Normal), true)
          // The global state is read when the callback runs, not when the screen is composed, so
          // the target reflects the state at that moment.
          navigator.navigate(screenManager.toScreen(uiGlobalStateManager.state.value), true)
        }
      })
  }
}
