/*
 * Draws the what's-new screen for the distribution named by the screen data, getting its view
 * model through renderRemoteEnvironmentModel from either a local or a remote factory. The view
 * model's state is read twice. The outer read leaves the screen when it has no whatsNew content.
 * The inner read draws that content with an optional install footer. Install clicks log a usage
 * event and then call install(), while cancel clicks pass the channel id to cancelInstallation().
 */
package com.jetbrains.toolbox.ui.views.tools.available

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.EnvironmentViewManagerFactory
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.WhatsNew
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.NavigateBackEffect
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.renderRemoteEnvironmentModel
import com.jetbrains.toolbox.ui.views.tools.available.components.ToolInstallFooter
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId

/**
 * Holds the managers needed to build the view model and the snackbar manager passed on to the
 * helper.
 */
class WhatsNewInAvailableToolView(
    private val toolViewManager: ToolViewManager,
    private val environmentViewManagerFactory: EnvironmentViewManagerFactory,
    private val snackbarManager: SnackbarManager
) : UiRenderer<Screen.WhatsNewInAvailableTool> {

    @Composable
    override fun render(data: Screen.WhatsNewInAvailableTool) {
        // The local factory needs only the distribution id. The remote factory also gets the tool
        // name and a scope supplied by the helper.
        renderRemoteEnvironmentModel(
            data,
            environmentViewManagerFactory = environmentViewManagerFactory,
            snackbarManager = snackbarManager,
            localViewModelFactory = { toolViewManager.getWhatsNewInAvailableToolViewModel(data.distributionId) },
            remoteViewModelFactory = { services, scope ->
                services.getWhatsNewInAvailableToolViewModel(data.distributionId, data.toolName, scope)
            },
            loadingTitle = data.title
        ) { viewModel ->
            viewModel.state.collectAsState().value?.whatsNew?.also {
                // Exposes the screen's dev environment id to every composable drawn below,
                // including the footer.
                CompositionLocalProvider(LocalRemoteEnvironmentId provides data.devEnvironmentId) {
                    View(data) {
                        val navigator = LocalNavigator.current
                        // The state is collected again inside View, so a later null state or
                        // missing whatsNew still sends the user back.
                        viewModel.state.collectAsState().value?.let { state ->
                            val whatsNew = state.whatsNew
                            val footer = state.footer
                            val statisticsManager = LocalStatisticsManager.current
                            if (whatsNew == null) {
                                // LaunchedEffect keyed on Unit runs once while this branch stays
                                // in composition, so back() is not repeated on every
                                // recomposition.
                                LaunchedEffect(Unit) {
                                    navigator.back()
                                }
                            } else {
                                section.fill(
                                    footer =
                                        footer?.let {
                                            // A footer lambda is built only when the state has a
                                            // footer. Otherwise section.fill gets null and shows
                                            // no footer.
                                            @Composable {
                                                ToolInstallFooter(
                                                    viewState = it,
                                                    onInstall = { distributionId, uiGenerator ->
                                                        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                                                            // The event records the tool id and build number of
                                                            // the clicked distribution plus the generator
                                                            // reported by the footer, before install() runs.
                                                            setAction(FusEnums.UIAction.INSTALL)
                                                            setGenerator(uiGenerator)
                                                            tool = distributionId.toolId
                                                            build = distributionId.buildNumber
                                                        }
                                                        viewModel.install()
                                                    },
                                                    onCancel = { channelId, _ ->
                                                        viewModel.cancelInstallation(channelId)
                                                    })
                                            }
                                        },
                                ) {
                                    WhatsNew(whatsNew)
                                }
                            }
                        } ?: run {
                            // Covers a null state on the inner read, the same as a missing
                            // whatsNew.
                            LaunchedEffect(Unit) { navigator.back() }
                        }
                    }
                }
            } ?: NavigateBackEffect()
        }
    }
}
