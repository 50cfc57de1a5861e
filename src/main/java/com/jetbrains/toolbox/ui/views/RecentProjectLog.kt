/*
 * Sends one recents counter event through the statistics manager, marked as a LAUNCH action from
 * the MOUSE generator with the caller's window id.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

// Reports a mouse-triggered launch from the recents tab
private suspend fun logRecentProjectLaunch(
	statisticsManager: StatisticsManager,
	windowId: String
) {
	statisticsManager.logger.logVararg(Fus.Counters.UI.recents) {
		action = FusEnums.UIAction.LAUNCH
		generator = FusEnums.UIGenerator.MOUSE
		this.windowId = windowId
	}
}
