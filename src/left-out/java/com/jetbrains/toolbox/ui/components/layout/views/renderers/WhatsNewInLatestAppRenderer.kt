package com.jetbrains.toolbox.ui.components.layout.views.renderers

import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.ui.LocalToolboxAppViewManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.WhatsNewInLatestApp

/**
 * [UiRenderer] for [Screen.WhatsNewInApp], which shows the "What's New"
 * screen for the Toolbox application.
 *
 * This renderer is responsible for retrieving the appropriate view model
 * and rendering the [WhatsNewInLatestApp] UI component.
 */
class WhatsNewInLatestAppRenderer : UiRenderer<Screen.WhatsNewInApp> {

  @Composable
  override fun render(data: Screen.WhatsNewInApp) {
    // Composition locals can only be read during composition, which is why the lookup sits inside
    // render.
    val toolboxAppViewManager = LocalToolboxAppViewManager.current
    // The view model comes from whichever manager the nearest enclosing provider supplies, not
    // from a constructor argument.
    WhatsNewInLatestApp(ViewScope, toolboxAppViewManager.selfUpdateViewModel())
  }
}
