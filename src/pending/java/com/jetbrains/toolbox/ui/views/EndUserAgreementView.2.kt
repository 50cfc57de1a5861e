package com.jetbrains.toolbox.ui.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.ui.components.AllowStatsCheckbox
import com.jetbrains.toolbox.ui.localI18n
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow

/**
 * Holds no state of its own: the statistics flag and both button actions come from the caller.
 */
@Composable
private fun EndUserAgreementFooter(
    statisticsReportingAllowed: Boolean,
    onStatisticsUsageChanged: (Boolean) -> Unit,
    onAcceptClick: () -> Unit,
    onExitClick: () -> Unit
): Unit = SpacedColumn(spacing = 2.getUnit()) {
    // Read the composition local once so both button labels use the same translator.
    val i18n = localI18n.current
    AllowStatsCheckbox(statisticsReportingAllowed, onStatisticsUsageChanged = onStatisticsUsageChanged)

    SpacedRow(spacing = 1.getUnit()) {
        Button(onClick = onAcceptClick, primary = true) {
            Text(i18n.tr("Accept"))
        }
        Button(onClick = onExitClick) {
            Text(i18n.tr("Exit"))
        }
    }
}
