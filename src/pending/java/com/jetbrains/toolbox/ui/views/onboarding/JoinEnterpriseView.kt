package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.enterprise.JoinEnterpriseViewModel

class JoinEnterpriseView(private val toolboxAppViewManager: ToolboxAppViewManager): UiRenderer<Screen.ProposeEnterpriseConfig> {

    @Composable
    override fun render(data: Screen.ProposeEnterpriseConfig) {
        val coroutineScope = rememberCoroutineScope()
        // The view model is rebuilt only when the config URL, the post-join connection flag or the
        // composition scope changes. The scope is cancelled when this view leaves composition, so
        // work launched through it stops then too.
        val viewModel = remember(data.configUrl, data.cwmConnectionAfterJoin, coroutineScope) { toolboxAppViewManager.joinEnterprise(data.configUrl , data.cwmConnectionAfterJoin, coroutineScope) }

        View(data) {
            // Each new state emitted by the view model re-renders the matching screen below.
            val state by viewModel.state.collectAsState()

            when (val screen = state.screen) {
                is JoinEnterpriseViewModel.Screen.ProposeConfig -> {
                    ProposeEnterpriseConfig(
                        view = this,
                        viewModel = viewModel,
                        remoteConfiguration = screen.configSuggestion.config,
                        editProxy = viewModel::showProxySettings
                    )
                }
                is JoinEnterpriseViewModel.Screen.Connecting -> {
                    TestEnterpriseConnection(
                        view = this,
                        viewModel = viewModel,
                        editProxy = viewModel::showProxySettings
                    )
                }
                is JoinEnterpriseViewModel.Screen.ProxySettings -> {
                    ProxySettingsView(
                        view = this,
                        viewModel = viewModel.proxySettingsViewModel,
                        close = { viewModel.showProposeConfig() }
                    )
                }
            }
        }
    }
}
