/*
 * Renders an agreement screen: the section body shows the view model's agreement text, and the
 * footer holds a statistics checkbox with Accept and Exit buttons. The footer collects the view
 * model's state flow as Compose state, so a checkbox toggle calls into the view model and the
 * resulting state change redraws the footer. Accept records acceptance in the view model and then
 * runs the caller's follow-up action. Exit hides the window and then asks the exit trigger to shut
 * down.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.ex.compose.localWindowDescriptor
import com.jetbrains.toolbox.ex.compose.unit
import com.jetbrains.toolbox.ui.localExitTrigger
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.components.EuaText
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.viewmodel.EndUserAgreementState
import com.jetbrains.toolbox.viewmodel.EndUserAgreementViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
fun ViewScope.EndUserAgreement(viewModel: EndUserAgreementViewModel, postAcceptanceAction: () -> Unit) {
    section.fill(
        footer = {
            val exitTrigger = localExitTrigger.current
            val window = localWindowDescriptor.current
            val state by viewModel.state.collectAsState()
            val onStatisticsUsageChanged: (Boolean) -> Unit = remember(viewModel) { viewModel::setStatisticsReportingAllowed }
            val onAcceptClick: () -> Unit = remember(viewModel, postAcceptanceAction) {
                {
                    // Acceptance is stored before postAcceptanceAction runs, so the caller's next
                    // step follows a completed acceptance.
                    viewModel.acceptEua()
                    postAcceptanceAction()
                }
            }
            val onExitClick: () -> Unit = remember(window, exitTrigger) {
                {
                    // The window is hidden before the exit is triggered, so it leaves the screen
                    // at once; the string passed to triggerExit labels where the exit came from.
                    window.isVisible = false
                    exitTrigger.triggerExit("Exit button in EUA clicked")
                }
            }
            EndUserAgreementFooter(
                state = state,
                onStatisticsUsageChanged = onStatisticsUsageChanged,
                onAcceptClick = onAcceptClick,
                onExitClick = onExitClick
            )
        }) {
        EuaText(
            text = viewModel.euaText
        )
    }
}

@Composable
private fun EndUserAgreementFooter(
    state: EndUserAgreementState,
    onStatisticsUsageChanged: (Boolean) -> Unit,
    onAcceptClick: () -> Unit,
    onExitClick: () -> Unit
) {
    VerticalZebra(spacing = 2.unit) {
        val i18n = localI18n.current
        // The checkbox keeps no flag of its own: its checked value comes only from the view model
        // state, so it changes only after the callback updates that state.
        Checkbox(i18n.tr("Help JetBrains to improve {{appName}} by sending anonymous usage statistics",
                                "appName" to "Toolbox App"),
            checked = state.statisticsReportingAllowed,
            onCheckedChange = onStatisticsUsageChanged
        )
        HorizontalZebra(spacing = 1.unit) {
            Button(onClick = onAcceptClick, mainColored = true) {
                Text(i18n.tr("Accept"))
            }
            Button(onClick = onExitClick) {
                Text(i18n.tr("Exit"))
            }
        }
    }
}
