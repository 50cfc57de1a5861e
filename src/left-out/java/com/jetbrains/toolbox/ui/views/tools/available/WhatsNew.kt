/*
 * Shows an available tool's What's New page, recomposing whenever the view model's state flow
 * emits. A null state or null whatsNew sends the navigator back and draws nothing. Otherwise the
 * section holds the What's New content, plus an install footer when a footer model exists.
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.views.ViewScope
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.tools.available.components.ToolInstallFooter
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel

@Composable
fun ViewScope.WhatsNew(viewModel: WhatsNewInAvailableToolViewModel) {

    val navigator = LocalNavigator.current

    viewModel.state.collectAsState().value.let { state ->
        if (state == null) {
            // If no model is provided, navigate away from this page
            LaunchedEffect(Unit) {
                // LaunchedEffect keyed on Unit runs back() once when this branch enters
                // composition, not on every recomposition.
                navigator.back()
            }
            return
        }

        val whatsNew = state.whatsNew
        val footer = state.footer
        // Read here because composition locals need a composable context, while the install lambda
        // below runs as a plain callback.
        val statisticsManager = LocalStatisticsManager.current

        if (whatsNew == null) {
            // If no model is provided, navigate away from this page
            LaunchedEffect(Unit) {
                navigator.back()
            }
            return
        }

        // A null footer passes null, leaving the section without a footer.
        section.fill(footer = footer?.let { toolInstallFooterViewModel ->
            @Composable {
                ToolInstallFooter(
                    viewModel = toolInstallFooterViewModel,
                    install = { distributionId, generator ->
                        statisticsManager.apply {
                            // Logs the install click with the tool id and build number from the
                            // distribution id before asking the view model to install.
                            logger.logVararg(Fus.Counters.UI.whatsNew) {
                                action = FusEnums.UIAction.INSTALL
                                this.generator = generator
                                tool = distributionId.toolId
                                build = distributionId.buildNumber
                            }
                        }
                        viewModel.install()
                    },
                    cancelInstallation = { channelId, _ ->
                        viewModel.cancelInstallation(channelId)
                    },
                )
            }
        }) {
            // The qualified name selects the shared component instead of this same-named screen
            // function.
            com.jetbrains.toolbox.ui.components.WhatsNew(viewModel = whatsNew)
        }

    }
}
