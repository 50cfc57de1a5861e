package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow

@Composable
private fun Argument(argument: UserMcpConfigArgument?) {
    // This when is an expression with no else branch, so a new argument kind fails to compile
    // until it is handled here.
    val text = when (argument) {
        null -> "<null>"
        is UserMcpConfigArgument.ValueArgument -> argument.value
        is UserMcpConfigArgument.ProjectPathArgument -> "<project_path>${argument.suffix}"
        is UserMcpConfigArgument.KeychainSecretArgument -> "<keychain_secret ${argument.secretId}>"
    }
    Text(text = text, fontFamily = FontFamily.Monospace)
}

@Composable
private fun AvailableMcpServers() {
    Text("Available MCP Servers")

    // Only templates the user has not configured a server for yet
    val availableServers = McpServerTemplate.all()
        .filter { UserMcpServer.userMcpServer(it.templateId) == null }

    for (server in availableServers) {
        AvailableMcpServerCard(server)
    }

    AddCustomStdioMcpServerCard()
    AddCustomRemoteMcpServerCard()
}

@Composable
private fun AvailableMcpServerCard(template: McpServerTemplate) {
    // Each card keeps its own expanded flag, starting collapsed, so a click toggles only that
    // card.
    val expanded = remember { mutableStateOf(false) }
    SpacedColumn(
        spacing = getUnit(1),
        modifier = Modifier
            .cursor(PointerIcon.Hand)
            .clickable(
                onClick = { expanded.value = !expanded.value }
            )
            .fillMaxWidth()
            .padding(horizontal = getUnit(1), vertical = getUnit(1)),
    ) {
        Text(template.name, fontWeight = FontWeight.Bold)
        if (expanded.value) {
            Text(template.description)
            when (val config = template.config) {
                is McpServerTemplateConfig.Stdio -> {
                    AvailableStdioMcpServerCard(
                        templateConfig = config,
                        onAdd = { userConfig ->
                            UserMcpServer.addServerFromTemplate(template, userConfig)
                        }
                    )
                }

                else -> {
                    // Non-stdio templates take no user input and are added with a default
                    // RemoteTemplateConfig.
                    IconButton(
                        imageKey = GenericImageKeys.add,
                        onClick = {
                            UserMcpServer.addServerFromTemplate(
                                template = template,
                                config = UserMcpServerConfig.RemoteTemplateConfig()
                            )
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun AvailableStdioMcpServerCard(
    templateConfig: McpServerTemplateConfig.Stdio,
    onAdd: (UserMcpServerConfig.StdioTemplateConfig) -> Unit,
) {
    // Editable argument lists, pre-filled with each parameter's default values
    val userArguments: Map<String, SnapshotStateList<UserMcpConfigArgument>> = remember {
        // A parameter whose default is ["a", "b"] starts with two ValueArguments, "a" and "b". An
        // empty default gives an empty list.
        templateConfig.parameters
            .mapValues { (_, parameter) ->
                parameter.default
                    .map {
                        UserMcpConfigArgument.ValueArgument(
                            value = it
                        )
                    }
                    .toMutableStateList()
            }
    }
    Text("Config:")
    // Stays null unless the user picks a path, and is then passed on as null.
    val workingDirectory = remember { mutableStateOf<UserMcpConfigArgument?>(null) }
    PathInput(
        label = "Working directory",
        description = null,
        argument = workingDirectory.value,
        onChange = { argument ->
            workingDirectory.value = argument
        },
    )
    for ((parameterName, parameter) in templateConfig.parameters) {
        // userArguments is built from the same parameters but remembered once without a key, so a
        // parameter absent from it is skipped instead of throwing.
        val value = userArguments[parameterName] ?: continue
        SpacedRow(spacing = getUnit(1)) {
            Text(text = parameterName)
            Text(text = parameter.title)
            for (argument in value) {
                Argument(argument)
            }
        }
    }
    // The click reads both states at that moment. toList copies each argument list, so later edits
    // to the state lists do not change a config that was already added.
    IconButton(
        imageKey = GenericImageKeys.add,
        onClick = {
            onAdd(
                UserMcpServerConfig.StdioTemplateConfig(
                    workingDirectory = workingDirectory.value,
                    parameters = userArguments.mapValues { (_, value) -> value.toList() }
                )
            )
        }
    )
}
