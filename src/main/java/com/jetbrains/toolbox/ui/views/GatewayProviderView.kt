package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.RenderGradientSpots
import com.jetbrains.toolbox.ui.components.fromPluginColors
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.crystal.Button

/**
 * A provider's page: its name and status over one card per environment (or what it shows while it has none), on the
 * provider's background. A card's click opens the environment's page, which shows its tools and projects; its
 * buttons run the environment's actions. The page refreshes the provider while shown and tells it, and each
 * environment, that they are visible.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun GatewayProviderView(
    viewModel: DevEnvironmentProviderViewModel,
    getProjectList: (DevEnvironmentId) -> ProjectListViewModel,
    getToolsList: (DevEnvironmentId) -> StateFlow<ToolsListViewModel?>?,
    modifier: Modifier = Modifier,
) {
    val state by viewModel.getState().collectAsState()
    val i18n = LocalI18n.current
    LaunchedEffect(viewModel) { viewModel.refreshProviderPage(this) }
    DisposableEffect(viewModel) {
        viewModel.notifyProviderVisible(true)
        onDispose { viewModel.notifyProviderVisible(false) }
    }
    Box(modifier.fillMaxSize()) {
        RenderGradientSpots(state.backgroundColors.fromPluginColors(), Modifier.matchParentSize())
        Column(Modifier.padding(2.unit).verticalScroll(rememberScrollState())) {
            Text(state.providerName, style = MaterialTheme.typography.h5)
            if (state.isProviderBusy) Text(state.statusMessage.localize(i18n), Modifier.padding(vertical = 1.unit))
            if (state.environments.isEmpty()) Text(state.noEnvironmentsContent.description.localize(i18n))
            state.environments.forEach { environment -> EnvironmentCard(viewModel, environment) }
        }
    }
}

@Composable
private fun EnvironmentCard(viewModel: DevEnvironmentProviderViewModel, environment: RemoteEnvironmentViewState) {
    val navigator = LocalNavigator.current
    val actions by environment.actions.collectAsState()
    DisposableEffect(environment.id) {
        val visible = viewModel.notifyEnvironmentVisible(environment.id)
        onDispose { visible.close() }
    }
    Column(
        Modifier.fillMaxWidth().clickable { navigator.navigate(Screen.GatewayEnvironment(environment.id)) }.padding(vertical = 1.unit)
    ) {
        Text(environment.environmentName, style = MaterialTheme.typography.h6)
        environment.secondaryInformation?.let { Text(it) }
        Text("${environment.environment} · ${environment.agent}")
        environment.warning?.let { Text("⚠ ${it.message}") }
        Row {
            actions.filterNot { it.delimiter }.forEach { action ->
                Button(onClick = { action.run() }, text = action.text, enabled = action.enabled && !action.readOnly, danger = action.dangerous)
            }
        }
    }
}
