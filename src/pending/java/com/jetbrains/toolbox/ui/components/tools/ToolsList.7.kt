package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.traversal.traversalTarget

@Composable
private fun RowScope.AvailableToolsHeader(
    list: List<AvailableToolViewState>,
    finalAvailableToolsVisibility: State<Boolean>,
    i18n: I18n,
    hideAvailableTools: () -> Unit,
    viewModel: ToolsListViewModel,
    settings: InternalSettings
) {
    // Indicator is shown when any tool is fresh and not yet seen by the user
    val anyUnseenFreshTools = list.any {
        // A tool without a freshness period never counts toward the indicator.
        it.freshnessPeriod?.let { info ->
            info.isFresh() && info.freshness == Freshness.Unseen
        } ?: false
    }

    ColumnHeader(
        list.size,
        !isAvailableToolsVisible(finalAvailableToolsVisibility),
        Modifier,
        anyUnseenFreshTools
    ) {
        availableToolsHeaderContent(
            i18n,
            hideAvailableTools,
            finalAvailableToolsVisibility,
            viewModel,
            settings
        )
    }
}

private fun toggleOnChanged(it: MutableState<Boolean>, boolean: Boolean) {
    setToggling(it, true)
}

private fun toggleOffChanged(it: MutableState<Boolean>, boolean: Boolean) {
    setToggling(it, false)
}

@Composable
private fun AnimatedVisibilityScope.NoAvailableToolsContent(connectedToTbe: Boolean) {
    NoAvailableToolsWarning(connectedToTbe)
}

@Composable
private fun AnimatedVisibilityScope.AvailableToolsList(
    viewModel: ToolsListViewModel,
    list: List<AvailableToolViewState>,
    onToolInstalling: () -> Unit,
    togglingState: MutableState<Boolean>
) {
    Column {
        // Collected once outside the loop, so every row reads the same license flag.
        val licenseUIEnabledState =
            viewModel.licenseUIEnabled.collectAsState()
        // Keying each row by tool id keeps a row's composition state with its tool when the list
        // reorders or shrinks, so ids should be unique within the list.
        list.forEach { toolState ->
            key(toolState.toolId) {
                AvailableTool(
                    toolState,
                    viewModel.isRemote(),
                    isToggling(togglingState),
                    isLicenseUiEnabled(licenseUIEnabledState),
                    Modifier.traversalTarget(sibling = true),
                    {
                        viewModel.revealed(toolState.toolId)
                    }
                ) { (isUnmanaged) ->
                    viewModel.install(
                        toolState.toolId,
                        toolState.name,
                        toolState.stableVersionName,
                        toolState.latestBuildNumber,
                        isUnmanaged
                    )
                    // Runs once the install request has been handed to the view model, not when
                    // installation finishes.
                    onToolInstalling()
                }
            }
        }
    }
}
