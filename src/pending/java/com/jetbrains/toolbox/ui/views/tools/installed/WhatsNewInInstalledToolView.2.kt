package com.jetbrains.toolbox.ui.views.tools.installed

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId

/**
 * Records one "what's new" UI event for a tool. A null buildNumber is passed through unchanged as
 * the build field.
 */
private fun StatisticsManager.logWhatsNewEvent(
  uiAction: FusEnums.UIAction, uiGenerator: FusEnums.UIGenerator, toolId: ToolId, buildNumber: BuildNumber?,
) = logger.logVararg(Fus.Counters.UI.whatsNew) {
  action = uiAction
  generator = uiGenerator
  tool = toolId
  build = buildNumber
}
