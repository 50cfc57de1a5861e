@file:JvmName("WidgetMainMenuCallbacksKt")

package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.platform.actions.rhizome.ActionEntity
import com.jetbrains.toolbox.platform.navigation.requestMainWindowNavigation
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalActionContext
import com.jetbrains.toolbox.ui.LocalActionScope
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.toolbox.ui.components.MainMenuCallbacks
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel

/**
 * Builds main-menu callbacks for widget-backed screens.
 */
@Composable
fun rememberWidgetMainMenuCallbacks(
  selfUpdateViewModel: SelfUpdateViewModel,
  mainMenuViewModel: MainMenuViewModel,
): MainMenuCallbacks {
  // Menu entries that the widget callbacks do not override fall through to these standard
  // callbacks.
  val delegate = rememberStandardMainMenuCallbacks(selfUpdateViewModel, mainMenuViewModel)
  // Navigation requests are written to the database as main window navigation.
  val requestNavigation = changeDatabase(remember<ChangeScope.(String, Map<String, String>) -> Unit> {
    { route, params -> requestMainWindowNavigation(route, params = params) }
  })
  // Null when no action entity has this id; the callbacks then do nothing for "What's New".
  val whatsNewPerform = ActionEntity.byId(UIActions.navigateToWhatsNew)?.action
    ?.present(LocalActionContext.current)
  val actionContext = LocalActionContext.current
  val actionScope = LocalActionScope.current
  val settingsManager = LocalSettingsManager.current
  val stats = LocalStatisticsManager.current

  // Keyed on every captured value, so a change to any of them builds new callbacks instead of
  // keeping stale references.
  return remember(delegate, requestNavigation, whatsNewPerform, actionContext, actionScope, settingsManager, stats) {
    WidgetMainMenuCallbacks(delegate, requestNavigation, whatsNewPerform, actionContext, actionScope, settingsManager, stats)
  }
}
