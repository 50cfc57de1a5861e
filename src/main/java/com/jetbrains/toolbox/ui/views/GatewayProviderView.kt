package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.gateway.ThrowableMessageContent
import com.jetbrains.toolbox.ui.components.layout.views.GatewayViewWithMainHeader
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import com.jetbrains.toolbox.viewmodel.ProviderViewState
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button

/**
 * A provider's page, under the program's header (which switches between the main page and the providers): the
 * provider's name and extra actions, its new-environment form (the page that the provider gives, or the form that
 * replaces it) while the provider can create environments, and one card per environment (or what it shows while it
 * has none), on the provider's background; a card in Error shows why (with Reconnect and troubleshooting). A card's
 * click opens the environment's page, which shows its tools and
 * projects; its buttons run the environment's actions, less those that only repeat the card's click. The page
 * refreshes the provider while shown and tells it, and each environment, that they are visible.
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
    val extraActions by state.extraActions.collectAsState()
    LaunchedEffect(viewModel) { viewModel.refreshProviderPage(this) }
    DisposableEffect(viewModel) {
        viewModel.notifyProviderVisible(true)
        onDispose { viewModel.notifyProviderVisible(false) }
    }
    GatewayViewWithMainHeader(ViewTitle(state.providerName.notr()), state.backgroundColors, modifier) {
        Column(Modifier.padding(2.unit).verticalScroll(rememberScrollState())) {
            Text(state.providerName, style = MaterialTheme.typography.h5)
            ActionButtons(extraActions)
            if (state.isProviderBusy) Text(state.statusMessage.localize(i18n), Modifier.padding(vertical = 1.unit))
            if (state.canCreateNewEnvironments) NewEnvironmentForm(viewModel, state)
            if (state.environments.isEmpty()) Text(state.noEnvironmentsContent.description.localize(i18n))
            state.environments.forEach { environment -> EnvironmentCard(viewModel, environment) }
        }
    }
}

/** The form that replaces the new-environment page, or that page, shown while expanded; a button expands it. */
@Composable
private fun NewEnvironmentForm(viewModel: DevEnvironmentProviderViewModel, state: ProviderViewState) {
    val i18n = LocalI18n.current
    val scope = rememberCoroutineScope()
    val page = remember(state.newEnvironmentPage, i18n) { GatewayUiPageViewModel(state.newEnvironmentPage, i18n) }
    Button(
        onClick = { viewModel.toggleNewEnvironmentForm() },
        text = if (state.expandNewEnvironmentForm) i18n.tr("Hide") else i18n.tr("New environment"),
        modifier = Modifier.padding(vertical = 1.unit),
    )
    if (!state.expandNewEnvironmentForm) return
    GatewayUiForm(state.newEnvironmentForm ?: page, { error -> scope.launch { viewModel.showGenericError(error) } }) {
        Column(Modifier.padding(vertical = 1.unit)) {
            heading(Modifier)
            description(Modifier.padding(vertical = 1.unit))
            fields(Modifier)
            actions(Modifier.padding(vertical = 1.unit))
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ActionButtons(actions: List<ActionModel>) {
    FlowRow {
        actions.filterNot { it.delimiter || it.parentDuplicate }.forEach { action ->
            Button(onClick = { action.run() }, text = action.text, enabled = action.enabled && !action.readOnly, danger = action.dangerous)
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
        ConnectionStatus(getConnectionStatus(environment.environment, environment.agent))
        (environment.snapshot as? EnvironmentDescription.Error)?.takeIf { environment.agent == StandardAgentState.Error }?.let { error ->
            val environmentViewModel by produceState<DevEnvironmentViewModel?>(null, environment.id) { value = viewModel.environmentView(environment.id, this) }
            // Bounded, as the error's own scrolling list may not sit unbounded in the page's.
            environmentViewModel?.let { ThrowableMessageContent(error.error, Modifier.heightIn(max = 40.unit), it, it::reconnect) }
        }
        environment.warning?.let { Text("⚠ ${it.message}") }
        ActionButtons(actions)
    }
}
