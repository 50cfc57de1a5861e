package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.AvailableToolInstallButton
import com.jetbrains.toolbox.ui.components.ToolIcon
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import org.jetbrains.crystal.SecondaryText

/** What the install button of an available tool asks for: whether the tool is installed unmanaged. */
internal data class AvailableToolInstallRequest(val isUnmanaged: Boolean)

/**
 * One tool of the available list: a click opens its page (and counts it as seen), the button installs it. The button
 * waits while the list opens or closes.
 */
@Composable
internal fun AvailableTool(
    state: AvailableToolViewState,
    isRemote: Boolean,
    isToggling: Boolean,
    isLicenseUiEnabled: Boolean,
    modifier: Modifier = Modifier,
    onRevealed: () -> Unit,
    onInstall: (AvailableToolInstallRequest) -> Unit,
) {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val devEnvironmentId = LocalRemoteEnvironmentId.current

    LargeItem(
        title = { ItemTitle(title = state.name, description = state.vendor?.let { i18n.tr("by {{vendor}}", "vendor" to it) }) },
        modifier = modifier,
        onClick = {
            onRevealed()
            navigator.navigate(Screen.NewAvailableTool(devEnvironmentId, state.toolId, state.name))
        },
        icon = { size -> ToolIcon(state.icon, size = size) },
        description = { SecondaryText(state.description) },
        action = {
            if (!isToggling) {
                AvailableToolInstallButton(i18n, state, statisticsManager) { onInstall(AvailableToolInstallRequest(isUnmanaged = false)) }
            }
        },
    )
}
