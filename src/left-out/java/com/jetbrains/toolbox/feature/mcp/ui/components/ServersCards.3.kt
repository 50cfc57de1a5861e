/*
 * Composables for pieces of MCP server cards: a form that takes an auth token from a template,
 * read-only config details, OAuth status, an overflow menu, a connection badge and an activation
 * toggle. Config details branch on the config kind and build every line from ConfigDetailRow,
 * masking secrets before display. The toggle writes the server's isActive through changeDatabase.
 * The OAuth row reads the server's current auth request each time it composes.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigEnvironmentVar
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.ui.ServerConnectionsState
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.ItemMenu

import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.Toggle
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow

/**
 * Create is enabled only for a non-empty token, so onCreate gets the text as typed, for example
 * "abc". The field is not cleared after Create, so the same token stays ready for another click.
 */
@Composable
fun HttpTemplateEditingPanel(onCreate: (String) -> Unit) {
    val i18n = LocalI18n.current
    // Null until the user types, so Create stays disabled at first.
    var authToken by remember { mutableStateOf<String?>(null) }

    SpacedColumn(spacing = getUnit(1.5)) {
        SecondaryText(i18n.tr("Create from template"))
        // orEmpty shows the null start as an empty field. Typing and then deleting everything
        // leaves "" rather than null, and Create is disabled in both cases.
        TextInput(
            value = authToken.orEmpty(),
            onValueChange = { authToken = it },
            placeholder = i18n.tr("Auth token"),
        )
        Button(
            text = i18n.tr("Create"),
            enabled = !authToken.isNullOrEmpty(),
            onClick = { authToken?.let(onCreate) },
        )
    }
}

/**
 * Pads the kind-specific details by two units on each side, with one unit between rows. Only
 * StdioConfig and RemoteConfig are handled.
 */
@Composable
private fun CustomServerConfigSection(config: UserMcpServerConfig, i18n: I18n) {
    SpacedColumn(
        modifier = Modifier.padding(horizontal = getUnit(2), vertical = getUnit(2)),
        spacing = getUnit(1)
    ) {
        when (config) {
            is UserMcpServerConfig.StdioConfig -> StdioConfigDetails(config, i18n)
            is UserMcpServerConfig.RemoteConfig -> RemoteConfigDetails(config, i18n)
        }
    }
}

@Composable
private fun StdioConfigDetails(config: UserMcpServerConfig.StdioConfig, i18n: I18n) {
    SpacedColumn(spacing = getUnit(1)) {
        ConfigDetailRow(label = i18n.tr("Command"), value = config.commandPath)
        // Arguments are joined with single spaces. A ValueArgument "run" followed by a
        // ProjectPathArgument with suffix "/src" shows as "run <project>/src".
        if (config.arguments.isNotEmpty()) {
            ConfigDetailRow(
                label = i18n.tr("Arguments"),
                value = config.arguments.joinToString(" ") { formatConfigArgument(it) },
            )
        }
        // Variables are joined with ", ". A literal shows NAME=value, a keychain secret never
        // shows its value, and a collection secret shows its collection name, as in TOKEN=[work].
        if (config.environmentVariables.isNotEmpty()) {
            ConfigDetailRow(
                label = i18n.tr("Env variables"),
                value = config.environmentVariables.joinToString(", ") {
                    // Copied into a local so the when branches can smart-cast it.
                    val value = it.value
                    when (value) {
                        is UserMcpConfigEnvironmentVar.EnvironmentVarValue.Literal -> it.name + "=" + value.value
                        is UserMcpConfigEnvironmentVar.EnvironmentVarValue.KeychainSecret -> it.name + "=<secret>"
                        is UserMcpConfigEnvironmentVar.EnvironmentVarValue.CollectionSecret -> it.name + "=[" + value.collectionName + "]"
                    }
                },
            )
        }
    }
}

@Composable
private fun RemoteConfigDetails(config: UserMcpServerConfig.RemoteConfig, i18n: I18n) {
    SpacedColumn(spacing = getUnit(1)) {
        ConfigDetailRow(label = i18n.tr("URL"), value = config.url)
        // Scopes are joined with spaces, and the row is left out when the list is empty.
        if (config.oauthScopes.isNotEmpty()) {
            ConfigDetailRow(label = i18n.tr("Scopes"), value = config.oauthScopes.joinToString(" "))
        }
        // The header map is nullable, so null and empty both hide the row; the check also lets
        // entries be read without a null assertion.
        if (!config.additionalHeaders.isNullOrEmpty()) {
            ConfigDetailRow(
                label = i18n.tr("Headers"),
                value = config.additionalHeaders.entries.joinToString(", ") { it.key + ": " + it.value },
            )
        }
    }
}

/**
 * The label gets a trailing colon. The value wraps, so long commands, URLs or header lists flow
 * onto more lines instead of widening the row.
 */
@Composable
private fun ConfigDetailRow(label: String, value: String) {
    SpacedRow(spacing = getUnit(1)) {
        SecondaryText(currentText = "$label:")
        Paragraph(currentText = value, soft = true, wordWrap = true)
    }
}

// Display form of an argument; keychain secrets are masked.
private fun formatConfigArgument(arg: UserMcpConfigArgument): String = when (arg) {
    is UserMcpConfigArgument.ValueArgument -> arg.value
    is UserMcpConfigArgument.ProjectPathArgument -> "<project>${arg.suffix}"
    is UserMcpConfigArgument.KeychainSecretArgument -> "<secret>"
}

@Composable
private fun OAuthRequestInfo(server: UserMcpServer) {
    val i18n = LocalI18n.current
    // Looked up during composition for this server only. A null result leads to the connected text
    // below, not to a status line.
    val authRequest = RemoteServerAuthRequest.currentAuthRequest(server)

    SpacedRow(spacing = getUnit(1), verticalAlignment = Alignment.CenterVertically) {
        if (authRequest != null) {
            // Each status maps to at most one text, and only Failed can show wording that comes
            // from the request itself.
            val statusText = when (authRequest.status) {
                RemoteServerAuthRequest.Status.InProgress -> i18n.tr("Waiting for authorization...")
                RemoteServerAuthRequest.Status.Cancelled -> i18n.tr("Authorization cancelled")
                // Prefer the failure reason from the request and fall back to generic text when it
                // is null.
                RemoteServerAuthRequest.Status.Failed -> authRequest.reason ?: i18n.tr("Authorization failed")

                // A successful request shows no status text.
                RemoteServerAuthRequest.Status.Succeeded -> null
            }
            if (statusText != null) {
                SecondaryText(statusText)
            }
            // The browser link appears only while authorization is in progress and a URL is
            // present.
            if (authRequest.status == RemoteServerAuthRequest.Status.InProgress && !authRequest.authUrl.isNullOrEmpty()) {
                OpenInBrowser(server)
            }
        } else {
            // No pending auth request is shown as connected.
            SecondaryText(i18n.tr("Server is connected"))
        }
    }
}

@Composable
private fun ServerMenu(menu: List<MenuItem>) {
    // No menu is rendered for an empty list; the menu starts collapsed.
    if (menu.isNotEmpty()) {
        // Remembered per composition, so the open or closed state survives recomposition but is
        // not shared between menus.
        val expanded = remember { mutableStateOf(false) }
        ItemMenu(
            actionDescription = "",
            overflowChildren = menu,
            expanded = expanded,
        )
    }
}

/**
 * Disconnected renders nothing. Connected passes the client count to clientsText for its label,
 * while Connecting and Error use fixed translated words.
 */
@Composable
private fun ServerConnectionStateBadge(connectionState: ServerConnectionsState, i18n: I18n) {
    when (connectionState) {
        is ServerConnectionsState.Connecting -> ConnectingBadge(i18n.tr("Connecting"))
        is ServerConnectionsState.Connected -> ConnectedBadge(clientsText(connectionState.clientsNumber))
        is ServerConnectionsState.Error -> ErrorBadge(i18n.tr("Error"))
        is ServerConnectionsState.Disconnected -> {}
    }
}

@Composable
private fun ServerActivationToggle(server: UserMcpServer) {
    val i18n = LocalI18n.current
    // The label and checked state both come from server.isActive when this composes. The toggle
    // shows the stored value and moves only once that value changes.
    val text = if (server.isActive) i18n.tr("On") else i18n.tr("Off")
    val checked = server.isActive
    // Keyed on server so the callback always writes to the server passed in; the ChangeScope
    // parameter is unused here.
    val onCheckedChange = remember(server) { { changeScope: ChangeScope, isActive: Boolean ->
        server.isActive = isActive
    } }

    // The callback takes a ChangeScope, so it is wrapped by changeDatabase instead of being handed
    // to the Toggle directly.
    Toggle(
        text = text,
        checked = checked,
        onCheckedChange = changeDatabase(onCheckedChange),
    )
}
