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
    // With the license UI enabled, the account entry opens the "jba" route and logs no
    // self-settings statistic; otherwise it opens the settings account tab and logs it.
    if (settingsManager.settings.value.internal.enableLicenseUI) {
      requestNavigation("jba", emptyMap())
    }
    else {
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
   * Unlike the other settings routes, this one logs no self-settings open.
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
   * Every call records a mouse-driven open, whatever input actually triggered it.
   */
  private fun logSelfSettingsOpen() {
    stats.logger.logVararg(Fus.Counters.UI.selfSettings) {
      action = FusEnums.UIAction.OPEN
      generator = FusEnums.UIGenerator.MOUSE
    }
  }
}
