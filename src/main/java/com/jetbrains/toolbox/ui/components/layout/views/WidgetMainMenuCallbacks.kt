/*
 * Builds the main-menu callbacks for widget-hosted screens: account, settings, help, login
 * troubleshooting and What's New get their own handling, and all other entries go to the standard
 * callbacks. The composable builder collects the standard callbacks, a navigation function that
 * writes to the database, the presented What's New action, and the action context, scope, settings
 * and statistics from composition locals. It then remembers one WidgetMainMenuCallbacks built from
 * all of them. The overridden entries either request main-window navigation with a route and a
 * parameter map, or perform the What's New action.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.actions.ActionPerform
import com.jetbrains.toolbox.platform.actions.ActionPerformer
import com.jetbrains.toolbox.platform.actions.context.ActionContext
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.components.MainMenuCallbacks

import kotlinx.coroutines.CoroutineScope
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
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel

/**
 * Main-menu callbacks for widget-hosted layouts.
 *
 * Settings, help and account entries are routed through [requestNavigation]; everything else
 * is forwarded to the delegate.
 */
internal class WidgetMainMenuCallbacks(
  delegate: MainMenuCallbacks,
  private val requestNavigation: (String, Map<String, String>) -> Unit,
  private val whatsNewPerform: ActionPerform?,
  private val actionContext: ActionContext,
  private val actionScope: CoroutineScope,
  private val settingsManager: SettingsManager,
  private val stats: StatisticsManager,
) : MainMenuCallbacks by delegate {

  override fun onOpenAccount() {
    // The settings value is read on every call, so changing enableLicenseUI switches between the
    // "jba" route and the settings account tab without rebuilding the callbacks.
    if (settingsManager.settings.value.internal.enableLicenseUI) {
      requestNavigation("jba", emptyMap())
    }
    else {
      // Only this branch logs the self-settings counter; the "jba" route logs nothing.
      logSelfSettingsOpen()
      requestNavigation("settings", mapOf("tab" to "account"))
    }
  }

  override fun onOpenSettings() {
    logSelfSettingsOpen()
    requestNavigation("settings", emptyMap())
  }

  override fun onOpenHelp() {
    logSelfSettingsOpen()
    requestNavigation("settings", mapOf("tab" to "help"))
  }

  /**
   * Opens the account tab with a "highlight" parameter and, unlike the other settings entries,
   * logs no statistic.
   */
  override fun onJbaTroubleshoot() {
    requestNavigation("settings", mapOf("tab" to "account", "highlight" to "troubleshoot-login"))
  }

  override fun onOpenWhatsNewInApp() {
    // Only an enabled "What's New" action is performed; otherwise nothing happens.
    if (whatsNewPerform is ActionPerform.Enabled) {
      ActionPerformer.Default.perform(whatsNewPerform, actionScope, actionContext)
    }
  }

  /**
   * Every call records the same fixed OPEN action and MOUSE generator, whichever entry triggered
   * it.
   */
  private fun logSelfSettingsOpen() {
    stats.logger.logVararg(Fus.Counters.UI.selfSettings) {
      action = FusEnums.UIAction.OPEN
      generator = FusEnums.UIGenerator.MOUSE
    }
  }
}

/**
 * Builds main-menu callbacks for widget-backed screens.
 */
@Composable
fun rememberWidgetMainMenuCallbacks(
  selfUpdateViewModel: SelfUpdateViewModel,
  mainMenuViewModel: MainMenuViewModel,
): MainMenuCallbacks {
  val delegate = rememberStandardMainMenuCallbacks(selfUpdateViewModel, mainMenuViewModel)
  // Navigation requests are written to the database as main window navigation.
  val requestNavigation = changeDatabase(remember<ChangeScope.(String, Map<String, String>) -> Unit> {
    { route, params -> requestMainWindowNavigation(route, params = params) }
  })
  // This is null when no action entity has the What's New id or it has no action, and
  // onOpenWhatsNewInApp then does nothing.
  val whatsNewPerform = ActionEntity.byId(UIActions.navigateToWhatsNew)?.action
    ?.present(LocalActionContext.current)
  val actionContext = LocalActionContext.current
  val actionScope = LocalActionScope.current
  val settingsManager = LocalSettingsManager.current
  val stats = LocalStatisticsManager.current

  // All seven inputs are keys, so a change in any of them creates a new instance; otherwise the
  // same object is kept across recompositions.
  return remember(delegate, requestNavigation, whatsNewPerform, actionContext, actionScope, settingsManager, stats) {
    WidgetMainMenuCallbacks(delegate, requestNavigation, whatsNewPerform, actionContext, actionScope, settingsManager, stats)
  }
}
