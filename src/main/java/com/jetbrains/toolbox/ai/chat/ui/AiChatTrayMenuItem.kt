/*
 * Adds a tray menu entry that opens the quick chat spotlight popup, then logs a tray-icon action
 * counter through the statistics manager's logger.
 */
package com.jetbrains.toolbox.ai.chat.ui

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.desktop.tray.TrayMenuExtraItem
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.StatisticsManager

class AiChatTrayMenuItem(
  private val aiChatService: QuickAIChatService,
  private val statisticsManager: StatisticsManager,
) : TrayMenuExtraItem {
  override val name: LocalizableString = trl("Open Quick Access")

  /**
   * Recomputed on every read, so the entry follows the service's current quick chat answer.
   */
  override val available: Boolean
    get() = aiChatService.isQuickChatEnabled()

  override fun run() {
    aiChatService.showSpotlightPopup()
    statisticsManager.logger.log(
      Fus.Counters.WindowManagement.trayIconAction,
      FusEnums.TrayIconActions.CONTEXT_OPEN_QUICK_ACCESS
    )
  }
}
