package com.jetbrains.toolbox.ui.views.tools.installed

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.views.tools.installed.components.ToolUpdateFooter
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewState

/**
 * Renders nothing when the view state has no footer. Otherwise each footer action logs a usage
 * event with the tool and build, then calls its callback.
 */
@Composable
private fun Footer(viewState: InstalledToolMetaViewState, onSkipUpdate: () -> Unit, onUpdate: () -> Unit, onCancelUpdate: () -> Unit) {
    val footer = viewState.footer
    if (footer == null) return

    val statisticsManager = LocalStatisticsManager.current
    ToolUpdateFooter(
        footer,
        { generator ->
            statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                action = FusEnums.UIAction.SKIP
                // The explicit receiver is needed because the lambda parameter shadows the event's
                // generator property.
                this.generator = generator
                tool = viewState.toolId
                build = viewState.build
            }
            // Logging happens before the callback runs.
            onSkipUpdate()
        },
        { generator ->
            statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                action = FusEnums.UIAction.UPDATE
                this.generator = generator
                tool = viewState.toolId
                build = viewState.build
            }
            onUpdate()
        },
        { generator ->
            statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                action = FusEnums.UIAction.CANCEL
                this.generator = generator
                tool = viewState.toolId
                build = viewState.build
            }
            onCancelUpdate()
        }
    )
}
