/*
 * Renders the end-user agreement screen. The renderer class gets a view model from the view
 * manager, shows its agreement text, and builds a footer from the view model's statistics setting.
 * Accept records acceptance through the view model and then navigates away. Exit hides the window
 * and then triggers application exit. A ViewScope extension shows the same text with only a Back
 * button, and a private footer composable supplies the checkbox and the Accept and Exit buttons.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.app.desktop.compose.LocalWindowDescriptor
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.EuaText
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.localExitTrigger
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.localNavigator
import androidx.compose.material.Text
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.ui.components.AllowStatsCheckbox
import com.jetbrains.toolbox.ui.localI18n
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow

class EndUserAgreementView(
    private val toolboxAppViewManager: ToolboxAppViewManager,
    private val screenManager: ScreenManager,
    private val uiGlobalStateManager: UIGlobalState
) : UiRenderer<Screen.EndUserAgreement> {

    @Composable
    override fun render(data: Screen.EndUserAgreement) {
        // The navigator is read here, in composable scope, because the post-acceptance lambda
        // below is a plain function and cannot read composition locals itself.
        val localNavigator = localNavigator.current

        View(data) {
            val viewModel = toolboxAppViewManager.endUserAgreement()
            // The footer collects the view model's state, so a checkbox toggle goes to the view
            // model and comes back as the new checked value; Accept calls acceptEua before either
            // navigation, and Exit hides the window before triggering exit with a reason string.
            section.fill(
                footer = {
                    val exitTrigger = localExitTrigger.current
                    val windowDescriptor = LocalWindowDescriptor.current
                    // Leave the modal flow first, then go to the screen for the current global state
                    val postAcceptanceAction = {
                        localNavigator.navigate(screenManager.toScreen(UIModalState.Normal), true)
                        localNavigator.navigate(screenManager.toScreen(uiGlobalStateManager.state.value), true)
                    }
                    val state by viewModel.state.collectAsState()
                    EndUserAgreementFooter(
                        statisticsReportingAllowed = state.statisticsReportingAllowed,
                        onStatisticsUsageChanged = viewModel::setStatisticsReportingAllowed,
                        onAcceptClick = {
                            viewModel.acceptEua()
                            postAcceptanceAction()
                        },
                        onExitClick = {
                            windowDescriptor.isVisible = false
                            exitTrigger.triggerExit("Exit button in EUA clicked")
                        })
                },
            ) {
                textArea {
                    EuaText(viewModel.getEuaText())
                }
            }
        }
    }
}

/**
 * The agreement's [euaText] alone, as the onboarding shows it, with Back ([onBack]) in the footer.
 */
@Composable
internal fun ViewScope.EndUserAgreementView(euaText: String, onBack: () -> Unit) {
    // This variant has no Accept or Exit, so showing it records nothing.
    section.fill(footer = { Button(onClick = onBack) { Text(localI18n.current.tr("Back")) } }) {
        textArea {
            EuaText(euaText)
        }
    }
}

@Composable
private fun EndUserAgreementFooter(
    statisticsReportingAllowed: Boolean,
    onStatisticsUsageChanged: (Boolean) -> Unit,
    onAcceptClick: () -> Unit,
    onExitClick: () -> Unit
): Unit = SpacedColumn(spacing = 2.getUnit()) {
    val i18n = localI18n.current
    // The checked value comes from the caller, and each toggle is passed to
    // onStatisticsUsageChanged.
    AllowStatsCheckbox(statisticsReportingAllowed, onCheckedChange = onStatisticsUsageChanged)

    SpacedRow(spacing = 1.getUnit()) {
        // Accept is the primary button, and every label is translated through i18n.tr.
        Button(onClick = onAcceptClick, primary = true) {
            Text(i18n.tr("Accept"))
        }
        Button(onClick = onExitClick) {
            Text(i18n.tr("Exit"))
        }
    }
}
