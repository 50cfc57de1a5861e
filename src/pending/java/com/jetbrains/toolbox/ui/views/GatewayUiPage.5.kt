package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.api.ui.components.CallToActionField
import com.jetbrains.toolbox.api.ui.components.RowGroup
import com.jetbrains.toolbox.ui.components.gateway.AccountDropdown
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel

@ExperimentalLayoutApi
@Composable
fun GatewayUiPage(
    viewModel: GatewayUiPageViewModel,
    devEnvironmentProviderViewModel: DevEnvironmentProviderViewModel?,
    contentModifier:Modifier = Modifier
) {
    val navigator = LocalNavigator.current
    // Without a provider view model there is nothing to show, so the page closes itself and
    // composes nothing else.
    if (devEnvironmentProviderViewModel == null) {
        closePage(navigator)
        return
    }
    val state = viewModel.pageWrapper
    val scope = rememberCoroutineScope()
    val error = commonErrorNotifierForProvider(scope, devEnvironmentProviderViewModel, navigator)
    // Keyed on the navigator so the close callback keeps the same instance across recompositions
    // and is rebuilt only when the navigator changes.
    val onClose = remember(navigator) { { closePage(navigator) } }

    GatewayUiForm(viewModel, error, onClose, panel = {
        Column(
            modifier = contentModifier.fillMaxSize().padding(padding3),
            verticalArrangement = Arrangement.spacedBy(unit1)
        ) {

            val status by state.activationStatus.collectAsState()
            // The status is bound to s so each branch gets the smart-cast subtype, which the
            // loading view needs.
            when (val s = status) {
                is ActivationStatus.NotActivated -> {
                    IndicatorAndTitle(IconButtonIndicator(
                        resource = "raw:providers/gateway/assets/icons/chip.svg",
                        viewModel = state.zkvm,
                        tooltipModifier = Modifier.alignByBaseline(),
                    ),"zkVM Management"
                    )

                        wrapActionButton(state.actionsList)
                }

                is ActivationStatus.Loading -> {

                   showLoading(s)

                }

                is ActivationStatus.Activated -> {
                    showPage(
                        defaultViewModel = (viewModel as? GatewayUiPageViewModel)?.defaultViewModel?.value,
                        pagesMap = viewModel?.pagesMap ?: emptyMap()
                    )
                }
            }
        }

    })
}

@Composable
private fun CallToAction(field: CallToActionField) {
    // Both states are collected so the button label and its click handler update when the field
    // changes.
    val text = field.textState.collectAsState()
        val action = field.actionState.collectAsState()
    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
        TextButton(
            onClick = action.value,
            modifier = Modifier.padding(horizontal = unit3, vertical = unit2),
           ) {
            Text(text.value)
        }
    }
}

@Composable
private fun RowGroup(rowFields: Array<RowGroup.RowField>) {
    // FlowRow wraps fields onto new lines when they do not fit, with 1 unit between items and 0.75
    // unit between lines.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(1.unit),
        verticalArrangement = Arrangement.spacedBy(0.75.unit),
        itemVerticalAlignment = Alignment.CenterVertically
    ) {
        rowFields.forEach { row ->
            val text = row.textState.collectAsState()
            if (row.clickAction != null) {
                // Remembered without a key, so this slot keeps the first action it saw for the
                // row.
                val clickAction = remember { mutableStateOf(row.clickAction) }
                // Only a ClickableRowFieldAction is drawn as a clickable field.
                when (clickAction.value) {
                    is ClickableRowFieldAction -> ClickableField(isEnabled = row.isEnabled, onClick = { clickAction.value?.invoke() }) {
                        Text(
                            text.value,
                            color = if (row.isEnabled) MaterialTheme.colors.onBackground.copy(alpha = 0.8f) else MaterialTheme.colors.primary.disabledAsContentColor()
                        )
                    }
                }

            } else {
                // Rows without a click action use the same enabled and disabled colours as
                // clickable ones.
                Text(
                    text.value,
                    color = if (row.isEnabled) {
                        MaterialTheme.colors.onBackground.copy(alpha = 0.8f)
                    } else {
                        MaterialTheme.colors.primary.disabledAsContentColor()
                    }
                )
            }
        }
    }
}

@Composable
fun AccountDropdown(name: String, logout: () -> Unit, modifier: Modifier = Modifier) {
    // The wrapper keeps onLogout the same instance until logout itself changes.
    AccountDropdown(name, modifier, onLogout = remember(logout) { { logout() } })
}
