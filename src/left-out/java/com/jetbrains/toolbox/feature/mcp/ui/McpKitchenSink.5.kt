/*
 * Compose UI for editing MCP server settings, covering an editor for environment variables held in
 * a SnapshotStateMap of UserArgumentRequest values and a card that gathers the details of a custom
 * remote server. In the editor, NewEnvironmentVariable keeps the name and value text.
 * AddValueButtons turns the trimmed value into a request and passes it to a callback, which stores
 * it in the shared map under the trimmed name. EnvironmentVariablesSection lists the same map and
 * removes entries from it. The card keeps four remembered states, and on each recomposition builds
 * a server-creation function from their current values, which its primary button calls.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.feature.mcp.config.UserArgumentRequest
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow

@Composable
private fun EnvironmentVariablesSection(env: SnapshotStateMap<String, UserArgumentRequest>, showSecrets: Boolean, enabled: Boolean) {
    SpacedColumn(spacing = 1.unit) {
        // toList() copies the entries, so the rows reflect the map as read in this composition.
        // Reading the SnapshotStateMap here makes the section recompose whenever an entry is added
        // or removed.
        env.entries.toList().forEach { (key, value) ->
            SpacedRow(spacing = 1.unit) {
                Text(key, fontFamily = FontFamily.Monospace)
                Text("=")
                Argument(value, showSecrets = showSecrets)
                Icon("journeys/bin", "Delete",
                    modifier = Modifier.clickable(enabled) { env.remove(key) },
                    tint = if (enabled) IntelliJTheme.colors.text else IntelliJTheme.colors.disabledText,
                )
            }
        }

        // The add row writes into the same map that is listed above, so a new entry appears in the
        // list on the next recomposition.
        NewEnvironmentVariable(env, enabled = enabled)
    }
}

@Composable
private fun NewEnvironmentVariable(
    env: SnapshotStateMap<String, UserArgumentRequest>,
    enabled: Boolean,
) {
    // remember keeps the typed text across recompositions of this call site, and it lives only as
    // long as this composable stays in the composition.
    val variableName = remember { mutableStateOf(TextFieldValue("")) }
    val valueState = remember { mutableStateOf(TextFieldValue("")) }

    SpacedRow(spacing = 1.unit) {
        Input(
            value = variableName.value,
            onValueChanged = { variableName.value = it },
            placeholder = "Variable name",
            enabled = enabled,
        )
        Text("=")
        ValueInput(valueState, enabled)
    }
    // Map assignment replaces any existing value, so adding a name that is already present
    // overwrites its entry. For example, adding FOO twice keeps only the second value.
    AddValueButtons(valueState, enabled) { envVar ->
        env[variableName.value.text.trim()] = envVar
        // Only the name is cleared here. The value field is cleared by AddValueButtons after onAdd
        // returns.
        variableName.value = TextFieldValue("")
    }
}

@Composable
private fun Argument(argument: UserArgumentRequest, showSecrets: Boolean) {
    when (argument) {
        is UserArgumentRequest.ValueArgumentRequest -> {
            // A secret shows a fixed eight-asterisk mask whatever its length, unless showSecrets
            // is set.
            if (argument.isSecret && !showSecrets) {
                Text("********")
            } else {
                Text(argument.value, fontFamily = FontFamily.Monospace)
            }
        }
            is UserArgumentRequest.ProjectPathArgumentRequest -> {
                // For example, a suffix of "/src" is shown as "<project_path>/src".
                Text("<project_path>${argument.suffix}", fontFamily = FontFamily.Monospace)
            }
        }
    }

@Composable
private fun ValueInput(
    valueState: MutableState<TextFieldValue>,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    Input(
        value = valueState.value,
        modifier = modifier,
        onValueChanged = { valueState.value = it },
        placeholder = "Value",
        enabled = enabled,
    )
}

/**
 * Each button reads the trimmed value text, passes the built request to onAdd and only then clears
 * the field. That order lets onAdd see the text before it is reset.
 */
@Composable
private fun AddValueButtons(
    valueState: MutableState<TextFieldValue>,
    enabled: Boolean,
    onAdd: (UserArgumentRequest) -> Unit
) {
    SpacedRow(spacing = 1.unit) {
        SecondaryButton(
            "New Secret Value",
            enabled = enabled,
            onClick = {
                onAdd(UserArgumentRequest.ValueArgumentRequest(valueState.value.text.trim(), isSecret = true))
                valueState.value = TextFieldValue("")
            },
        )
        SecondaryButton(
            "New Value",
            enabled = enabled,
            onClick = {
                onAdd(UserArgumentRequest.ValueArgumentRequest(valueState.value.text.trim()))
                valueState.value = TextFieldValue("")
            }
        )
        SecondaryButton(
            "New Project Path",
            enabled = enabled,
            onClick = {
                onAdd(UserArgumentRequest.ProjectPathArgumentRequest(valueState.value.text.trim()))
                valueState.value = TextFieldValue("")
            }
        )
    }
}


@Composable
private fun AddCustomRemoteMcpServerCard() {
    val titleState = remember { mutableStateOf(TextFieldValue("My New Server")) }
    val urlState = remember { mutableStateOf(TextFieldValue("")) }
    val transportState = remember { mutableStateOf(McpRemoteServerTransport.SHTTP) }
    val authState = remember { mutableStateOf<RemoteServerRequestedAuth>(RemoteServerRequestedAuth.OAuth) }

    Expandable(header = { Title(title = "Add Custom Remote MCP Server") }) {
        // This runs during composition and reads all four states, so any edit recomposes this
        // block and rebuilds the result from the current trimmed values. The result is called with
        // no arguments further down.
        val openWebSettings = McpCustomRemoteServerModel.createCustomRemoteServer(
            title = titleState.value.text.trim(),
            url = urlState.value.text.trim(),
            transport = transportState.value,
            authMethod = authState.value,
        )

        SpacedColumn(spacing = 1.unit) {
            Text("Title")
            Input(
                value = titleState.value,
                onValueChanged = { titleState.value = it },
                placeholder = "My New Server",
            )
            Text("Server URL")
            Input(
                value = urlState.value,
                onValueChanged = { urlState.value = it },
                placeholder = "eg: https://server.example/mcp/some-endpoint",
                modifier = Modifier.fillMaxWidth(),
            )
            // These two buttons act as a radio group. Each one picks the selected icon by
            // comparing transportState with its own transport.
            SpacedRow(spacing = 1.unit) {
                SecondaryButton(
                    title = "Streamable HTTP",
                    icon = if (transportState.value == McpRemoteServerTransport.SHTTP) "radios/selected" else "radios/unselected",
                    onClick = { transportState.value = McpRemoteServerTransport.SHTTP }
                )
                SecondaryButton(
                    title = "SSE",
                    icon = if (transportState.value == McpRemoteServerTransport.SSE) "radios/selected" else "radios/unselected",
                    onClick = { transportState.value = McpRemoteServerTransport.SSE }
                )
            }

            Text("Authentication method")
            // This option is marked only when authState equals OAuth.
            RadioButton("Dynamic client registration (DCR)", authState.value == RemoteServerRequestedAuth.OAuth) {
                authState.value = RemoteServerRequestedAuth.OAuth
            }
            // This option is marked for any non-OAuth value, and choosing it sets None. The pair
            // therefore toggles between OAuth and None.
            RadioButton(
                "Client ID Metadata Document (CIMD)",
                authState.value !is RemoteServerRequestedAuth.OAuth
            ) {
                authState.value = RemoteServerRequestedAuth.None
            }

            // The button calls the function built at the latest recomposition, so it uses the
            // field values that were shown when it was clicked.
            PrimaryButton("Add Custom Remote Server...") {
                openWebSettings()
            }
        }
    }
}
