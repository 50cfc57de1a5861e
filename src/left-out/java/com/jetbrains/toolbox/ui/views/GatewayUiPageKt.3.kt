/*
 * Compose UI for a form page driven by a GatewayUiPageViewModel, with its description, fields and
 * action buttons. GatewayUiPage collects the model's fields and passes the model to GatewayUiForm.
 * GatewayUiForm runs the init and dispose hooks keyed on that model, then invokes its content on a
 * GatewayUiFormScope built from the model and callbacks. Each field fades in or out with its own
 * visibility flow. A radio group field writes the user's selection back into its own state flow.
 * GatewayUiFormActions draws one button per action and an optional cancel link.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.components.RadioButtonGroupField
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.viewmodel.ActionModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.ScrollableColumn

/**
 * Renders the fields in list order inside a spaced column, and each field handles its own
 * visibility.
 */
@Composable
private fun GatewayUiFormFields(fields: List<UiField>, modifier: Modifier = Modifier) {
    SpacedColumn(modifier) {
        for (field in fields) {
            GatewayUiFormField(field)
        }
    }
}

@Composable
fun GatewayUiFormField(field: UiField) {
    // Collecting the visibility flow recomposes this field whenever the flow changes, so FadeInOut
    // can animate the show or hide.
    val visible by field.visibility.collectAsState()
    FadeInOut(visible) {
        GatewayUiFormFieldBody(field)
    }
}

@Composable
private fun GatewayUiFormFieldBody(field: UiField) {
    val i18n = LocalI18n.current
    // A RadioButtonGroupField is the one type that produces UI here, and any other field renders
    // nothing.
    when (field) {
        is RadioButtonGroupField -> {
            // The selection is two-way: the index is read from this flow, a change is written back
            // to the same flow, and that recomposes the group with the new index.
            val selectedIndex by field.selectedIndexState.collectAsState()
            RadioButtonGroup(
                options = field.options.map { s: LocalizableString ->
                    @Composable { Text(localize(s, i18n)) }
                },
                selectedIndex = selectedIndex,
                onSelectionChange = { newSelection ->
                    field.selectedIndexState.value = newSelection
                },
            )
        }
        else -> Unit
    }
}

@Composable
fun GatewayUiFormActions(
    actions: List<ActionModel>,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onActionClick: (ActionModel) -> Unit,
    showInactiveCancel: Boolean = false,
    onCancel: (() -> Unit)? = null,
) {
    // Renders nothing when there are no actions, unless a cancel link is to be shown.
    if (actions.isEmpty() && !showInactiveCancel && onCancel == null) return
    val normalizedActionModels = actions
    Column(modifier) {
        SpacedRow {
            // A button is enabled only if both its own action and the whole form are enabled, so
            // enabled=false disables every button.
            normalizedActionModels.forEachIndexed { index, actionModel ->
                // The first action is shown as the primary one.
                Button(
                    actionModel.text,
                    enabled = actionModel.enabled && enabled,
                    primary = index == 0,
                    onClick = { onActionClick(actionModel) },
                )
            }
            // With showInactiveCancel and no onCancel, the cancel link shows but disabled.
            if (onCancel != null || showInactiveCancel) {
                Link(
                    text = LocalI18n.current.tr("Cancel"),
                    enabled = onCancel != null,
                    onClick = onCancel,
                )
            }
        }
    }
}

@Composable
fun GatewayUiForm(
    model: GatewayUiPageViewModel,
    notifyError: (Throwable) -> Unit,
    onClosePageRequest: () -> Unit,
    additionalCancelAction: (() -> Unit)? = null,
    fakeBusyExtension: Boolean = false,
    onErrorModifierAdded: () -> Unit = {},
    onInit: (() -> Unit)? = null,
    onDispose: () -> Unit = {},
    content: @Composable GatewayUiFormScope.() -> Unit,
) {
    // Because the effect is keyed on the model, onInit runs on entering composition or when the
    // model changes. onDispose runs on leaving or before the effect restarts for a new model.
    DisposableEffect(model) {
        onInit?.invoke()
        onDispose {
            onDispose()
        }
    }
    // A fresh scope is built on each recomposition, and content runs with it as receiver so
    // description, fields and actions resolve against it.
    GatewayUiFormScope(model, notifyError, onClosePageRequest, additionalCancelAction, fakeBusyExtension, onErrorModifierAdded).content()
}

@Composable
fun GatewayUiPage(
    viewModel: GatewayUiPageViewModel,
    devEnvironmentProviderViewModel: DevEnvironmentProviderViewModel,
    contentModifier: Modifier = Modifier,
) {
    Column(contentModifier) {
        // The list is collected here so the scrollable fields block can be left out entirely when
        // the list is empty.
        val fields by viewModel.fields.collectAsState()
        GatewayUiForm(
            model = viewModel,
            notifyError = { devEnvironmentProviderViewModel.notifyError(it) },
            onClosePageRequest = { viewModel.close() },
        ) {
            Island {
                Column {
                    description(Modifier.padding(top = 2.unit, end = 2.5.unit, bottom = 2.unit))
                    if (fields.isNotEmpty()) {
                        // With weight(1f, false) the field area can shrink to leave room for the
                        // description and actions without being forced to fill the column.
                        ScrollableColumn(
                            Modifier.weight(1f, false).padding(top = 2.unit, bottom = 4.5.unit),
                            PaddingValues(end = 2.5.unit),
                        ) {
                            // The label is needed because the local val fields, a List, would
                            // otherwise shadow the scope's fields member.
                            this@GatewayUiForm.fields(Modifier)
                        }
                    }
                    actions(Modifier.padding(end = 2.5.unit))
                }
            }
        }
    }
}
