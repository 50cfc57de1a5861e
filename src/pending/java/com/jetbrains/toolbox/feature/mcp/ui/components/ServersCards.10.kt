package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.localI18n
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.theme.CrystalPalette

// This part of ServersCards.kt holds the composable rows for environment variables,
// arguments, the remote server section and the template card header.
@Composable
private fun RowScope.EnvironmentVariableFields(
    i18n: I18n,
    envVar: LocalServerEnvironmentVariable,
) {
    // Equal weights split the width left after the spacer and the trailing action evenly between
    // key and value.
    StateValueInput(
        title = i18n.tr("Key"),
        state = envVar.keyState,
        modifier = Modifier.weight(0.5f)
    )
    HSpacer(getUnit(1))
    StateValueInput(
        title = i18n.tr("Value"),
        state = envVar.valState,
        modifier = Modifier.weight(0.5f)
    )

    // The callbacks re-read the current trailing action when invoked.
    when (envVar.trailingAction) {
        is TrailingAction.Delete -> {
            // Keying on envVar alone keeps one lambda across recompositions; the cast expects the
            // action to still be Delete when clicked.
            val onDelete = remember(envVar) { { (envVar.trailingAction as TrailingAction.Delete)() } }
            RemoveFieldAction(onDelete = onDelete)
        }
        is TrailingAction.Add -> {
            val onAdd = remember(envVar) { { (envVar.trailingAction as TrailingAction.Add)() } }
            AddFieldAction(onAdd = onAdd)
        }
        else -> {}
    }
}

@Composable
private fun RowScope.ArgumentField(argument: LocalServerArgument) {
    val i18n = localI18n.current

    // Weight 1f lets the input take all width not used by the trailing action.
    StateValueInput(
        title = i18n.tr("Argument"),
        state = argument.state,
        modifier = Modifier.weight(1f)
    )
    when (argument.trailingAction) {
        is TrailingAction.Delete -> {
            // Same pattern as the environment variable row: the lambda is stable per argument and
            // casts the current action on click.
            val onDelete = remember(argument) { { (argument.trailingAction as TrailingAction.Delete)() } }
            RemoveFieldAction(onDelete = onDelete)
        }
        is TrailingAction.Add -> {
            val onAdd = remember(argument) { { (argument.trailingAction as TrailingAction.Add)() } }
            AddFieldAction(onAdd = onAdd)
        }
        else -> {}
    }
}

@Composable
private fun RowScope.ArgumentLineContent(argument: LocalServerArgument) {
    Field {
        ArgumentField(argument)
    }
}

@Composable
private fun ColumnScope.RemoteServerSectionContent(viewModel: RemoteCustomServerCardViewModel) {
    Field {
        StateValueInput(
            title = localI18n.current.tr("URL"),
            state = viewModel.url,
        )
    }

    // Changes to the transport flow recompose this section, so the selector always shows the
    // current value.
    val transportState = viewModel.transport.collectAsState()
    val protocols = listOf(
        SelectItem("HTTP streaming", McpRemoteServerTransport.SHTTP),
        SelectItem("SSE", McpRemoteServerTransport.SSE)
    )

    Field {
        SpacedRow(spacing = getUnit(1)) {
            Text("Protocol selector:")
            // Selecting writes to the view model's transport, which comes back through
            // transportState; the remembered callback stays stable per view model.
            Select(
                items = protocols,
                selectedItem = transportState.value,
                onOptionSelected = remember(viewModel) {
                    { selected: McpRemoteServerTransport -> viewModel.transport.value = selected }
                },
            )
        }
    }
}

@Composable
private fun ColumnScope.TemplateFullCardHeaderContent(
    title: String,
    description: String?,
) {
    Text(text = title, style = MaterialTheme.typography.h2)
    // A null description shows no subtitle, but an empty string still adds an empty Text.
    if (description != null) {
        Text(
            text = description,
            color = CrystalPalette.General.secondaryText.current,
            style = MaterialTheme.typography.subtitle1,
        )
    }
}
