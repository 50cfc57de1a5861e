/*
 * Shows the what's-new screen for an installed tool, built from the view model's state, and
 * navigates back when there is no state or no what's-new data. When the state asks for a footer,
 * it adds update actions: skip, install and cancel. Each action first logs a usage-statistics
 * event with the tool id and build, then calls the matching view-model method. Only skip also
 * navigates back.
 */
package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.WhatsNew
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.tools.installed.components.ToolUpdateFooter
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel

@Composable
fun ViewScope.WhatsNew(viewModel: WhatsNewInInstalledToolViewModel) {
	val navigator = LocalNavigator.current
	// A null state returns a LaunchedEffect keyed on Unit, so back navigation starts once for this
	// composition rather than on every recomposition.
	val state = viewModel.state.collectAsState().value ?: return LaunchedEffect(Unit) {
		navigator.back()
	}

	val statisticsManager = LocalStatisticsManager.current

	val whatsNewData = state.whatsNew

	val shouldDisplayFooter = state.displayFooter
	val footer = if (shouldDisplayFooter) state.footer else null

	if (whatsNewData == null) {
		return LaunchedEffect(Unit) {
			navigator.back()
		}
	}

	section.fill(
		footer = footer?.let {
			{
				// Only skipping leaves the screen. Install and cancel keep this screen open.
				ToolUpdateFooter(
					footerData = it,
					onSkipUpdate = { uiGenerator: UIGenerator ->
						statisticsManager.logWhatsNewEvent(UIAction.SKIP, uiGenerator, state.toolId, state.build)
						viewModel.skipUpdate()
						navigator.back()
					},
					onInstall = { uiGenerator: UIGenerator ->
						statisticsManager.logWhatsNewEvent(UIAction.UPDATE, uiGenerator, state.toolId, state.build)
						viewModel.update()
					},
					onCancel = { uiGenerator: UIGenerator ->
						statisticsManager.logWhatsNewEvent(UIAction.CANCEL, uiGenerator, state.toolId, state.build)
						viewModel.cancelUpdate()
					}
				)
			}
		}
	) {
		WhatsNew(whatsNewData)
	}
}

/**
 * Records one whatsNew UI counter event, filling in the action, generator, tool and build through
 * the vararg builder block.
 */
private fun StatisticsManager.logWhatsNewEvent(uiAction: UIAction, uiGenerator: UIGenerator, toolId: ToolId, buildNumber: BuildNumber) {
	logger.logVararg(Fus.Counters.UI.whatsNew) {
		action = uiAction
		generator = uiGenerator
		tool = toolId
		build = buildNumber
	}
}
