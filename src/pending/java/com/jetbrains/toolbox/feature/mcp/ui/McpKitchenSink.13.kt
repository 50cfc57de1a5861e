package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerRequestedAuth
import com.jetbrains.toolbox.feature.mcp.config.UserArgumentRequest
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.ToggleButtonGroup
import org.jetbrains.crystal.ToggleButtonItem

@Composable
private fun RowScope.NewEnvironmentVariableRow(
    variableName: MutableState<TextFieldValue>,
    enabled: Boolean,
    valueState: MutableState<TextFieldValue>,
) {
    // Variable name input
    // Capture the state object, not the value
    Input(
        value = environmentVariableName(variableName),
        modifier = Modifier.alignByBaseline(),
        onValueChange = remember(variableName) { { onEnvironmentVariableNameChange(variableName, it) } },
        enabled = enabled,
        placeholder = "Variable name",
    )

    Text(text = "=", modifier = Modifier.alignByBaseline(), fontFamily = FontFamily.Monospace)

    // Value input
    ValueInput(
        valueState = valueState,
        enabled = enabled,
        modifier = Modifier.alignByBaseline(),
    )
}

// Stores the value under the typed variable name, then clears the name input
private fun onAddEnvironmentVariable(
    env: SnapshotStateMap<String, UserArgumentRequest>,
    variableName: MutableState<TextFieldValue>,
    it: UserArgumentRequest,
) {
    // The key is the name as typed when the value is added. Adding under an existing name replaces
    // that entry in the map.
    env[environmentVariableName(variableName).text] = it
    // This runs after the store because the store reads the name. Clearing it first would file the
    // value under an empty key.
    setEnvironmentVariableName(variableName, TextFieldValue(""))
}

private fun onValueInputChange(value: MutableState<TextFieldValue>, it: TextFieldValue) {
    setValueInputValue(value, it)
}

@Composable
private fun RowScope.AddValueButtonsRow(
    valueState: MutableState<TextFieldValue>,
    enabled: Boolean,
    onAdd: (UserArgumentRequest) -> Unit,

    ) {
    // Add value button (non-secret)
    Button(
        text = "Add value",
        modifier = Modifier.alignByBaseline(),
        enabled = enabled,
        onClick =
            remember(onAdd, valueState) {
                {
                    // The text is read before the reset below. Resetting first would add an empty
                    // value.
                    onAdd(
                        UserArgumentRequest.ValueArgumentRequest(
                            value = valueState.value.text,
                            isSecret = false
                        )
                    )
                    // The value field is cleared only after onAdd returns, so each click hands
                    // over the typed text once.
                    valueState.value = TextFieldValue("")
                }
            },
    )

    // Add secret button
    Button(
        text = "Add secret",
        modifier = Modifier.alignByBaseline(),
        enabled = enabled,
        onClick =
            remember(onAdd, valueState) {
                {
                    onAdd(
                        UserArgumentRequest.ValueArgumentRequest(
                            value = valueState.value.text,
                            isSecret = true
                        )
                    )
                    valueState.value = TextFieldValue("")
                }
            },
    )

    Text(text = "or", modifier = Modifier.alignByBaseline())

    // Add project path button
    Button(
        text = "Add project path",
        modifier = Modifier.alignByBaseline(),
        enabled = enabled,
        onClick = remember(onAdd) {
            {
                // The project path request is created with an empty suffix. It does not read
                // valueState, so the field keeps its text.
                onAdd(UserArgumentRequest.ProjectPathArgumentRequest(suffix = ""))
            }
        },
    )
}

private fun onCardTitleChange(title: MutableState<TextFieldValue>, it: TextFieldValue) {
    setCardTitle(title, it)
}

private fun onCardUrlChange(url: MutableState<TextFieldValue>, it: TextFieldValue) {
    setCardUrl(url, it)
}

private fun onCardTransportChange(transport: MutableState<McpRemoteServerTransport>, it: McpRemoteServerTransport) {
    setCardTransport(transport, it)
}

@Composable
private fun RowScope.TransportField(
    transportState: MutableState<McpRemoteServerTransport>,
) {
    @Suppress("SpellCheckingInspection")
    val items = listOf(
        ToggleButtonItem(
            key = McpRemoteServerTransport.SHTTP,
            displayText = "Streamable HTTP"
        ),
        ToggleButtonItem(key = McpRemoteServerTransport.SSE, displayText = "SSE"),
    )
    // The selection is read from transportState. Changes go back through onCardTransportChange, so
    // the state is the only source of the selected transport.
    ToggleButtonGroup(
        items = items,
        selectedItem = cardTransport(transportState),
        onSelectedItemChanged = remember(transportState) { { onCardTransportChange(transportState, it) } },
    )
}

/**
 * This reads the title, URL and transport states at call time. It needs a ChangeScope receiver
 * because it creates entities.
 */
private fun ChangeScope.addCustomRemoteServer(
    authState: MutableState<RemoteServerRequestedAuth>,
    titleState: MutableState<TextFieldValue>,
    urlState: MutableState<TextFieldValue>,
    transportState: MutableState<McpRemoteServerTransport>,
) {
    // Create the server, then record the auth it asks for
    val userServer = UserMcpServer.newCustomRemote(
        cardTitle(titleState).text,
        UserMcpServerConfig.RemoteConfig(
            url = cardUrl(urlState).text,
            transport = cardTransport(transportState),
        )
    )
    // The auth request takes the new server, so the server must be created first. Both are made in
    // the same ChangeScope.
    RemoteServerAuthRequest.new(userServer, authState.value)
}
