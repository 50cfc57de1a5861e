package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.feature.mcp.config.CustomStdioServerRequest
import com.jetbrains.toolbox.feature.mcp.config.UserArgumentRequest
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigRequest
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.PathInput
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.ShowSecretToggle
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow

@Composable
private fun AddCustomStdioMcpServerCard() {
    // Because request is null here, every field starts from its fallback and every input is
    // enabled.
    val request: CustomStdioServerRequest? = null
    var title by remember { mutableStateOf(TextFieldValue(request?.title ?: "")) }
    var workingDirectory by remember { mutableStateOf(request?.workingDirectory ?: UserMcpConfigArgument.UserPathArg("/Users")) }
    var command by remember { mutableStateOf(request?.command) }
    // remember seeds the list only on first composition, so later edits survive recomposition and
    // are not reset to the request's args.
    val arguments = remember { mutableStateListOf<UserArgumentRequest>().apply { request?.args?.let { addAll(it) } } }
    val env = remember { mutableStateMapOf<String, UserArgumentRequest>().apply { request?.env?.let { putAll(it) } } }

    // Held as a State rather than a delegated var because ShowSecretToggle receives the State
    // itself; the sections only read the current value.
    val showSecrets = remember { mutableStateOf(false) }

    AddCard(
        typeName = getServerType(request?.mcpType ?: UserMcpConfigRequest.ServerType.CUSTOM_STDIO),
    ) {
        SpacedColumn(1.5.unit) {
            ShowSecretToggle(showSecrets)
            Input(
                value = title,
                label = "Title",
                onChange = { title = it },
                enabled = request == null,
            )
            PathInput(
                label = "Command",
                enabled = request == null,
                value = command ?: "",
                buttonText = LocalI18n.current.tr("Select\u2026"),
                onChange = { command = it; it },
            )
            PathInput(label = "Working directory", enabled = request == null, argument = workingDirectory, onChange = { workingDirectory = it })
            ArgumentsSection(arguments, showSecrets = showSecrets.value, enabled = request == null)
            EnvironmentVariablesSection(env, showSecrets = showSecrets.value, enabled = request == null)
        }
        IconButton(
            GenericImageKeys.Add,
            onClick = changeDatabase {
                // toList and toMap copy the current entries, so the new request does not share the
                // live snapshot collections the form keeps editing.
                CustomStdioServerRequest.new(
                    title = title.text,
                    workingDirectory = workingDirectory,
                    command = command ?: "",
                    args = arguments.toList(),
                    env = env.toMap(),
                )
            },
        )
    }
}

@Composable
private fun ArgumentsSection(
    arguments: SnapshotStateList<UserArgumentRequest>,
    showSecrets: Boolean,
    enabled: Boolean,
) {
    SpacedColumn(1.unit) {
        Text("Arguments")
        SpacedRow(1.unit) {
            // All arguments share one row, while each environment variable gets its own row with
            // its key.
            arguments.forEach { argument ->
                Argument(argument = argument, showSecrets)
            }
        }
        NewCommandLineArgument(arguments, enabled)
    }
}

@Composable
private fun EnvironmentVariablesSection(
    env: SnapshotStateMap<String, UserArgumentRequest>,
    showSecrets: Boolean,
    enabled: Boolean,
) {
    SpacedColumn(1.unit) {
        Text("Environment")
        env.forEach { (key, value) ->
            SpacedRow(1.unit) {
                Text("$key =", fontFamily = FontFamily.Monospace)
                Argument(value, showSecrets)
            }
        }
        NewEnvironmentVariable(env, enabled)
    }
}

@Composable
private fun NewCommandLineArgument(
    arguments: SnapshotStateList<UserArgumentRequest>,
    enabled: Boolean,
) {
    SpacedRow(5.unit, verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.weight(1f)) {
            // Every new argument starts from an empty path argument, so argument type and value
            // are chosen in AddArgument.
            AddArgument(enabled = enabled, argument = UserMcpConfigArgument.UserPathArg("")) {
                arguments += it
            }
        }
    }
}

@Composable
private fun NewEnvironmentVariable(
    env: SnapshotStateMap<String, UserArgumentRequest>,
    enabled: Boolean,
) {
    // The name is not cleared after adding, so pressing add again with another value overwrites
    // that same key.
    var variableName by remember { mutableStateOf(TextFieldValue("")) }
    SpacedRow(5.unit, verticalAlignment = Alignment.CenterVertically) {
        Input(
            variableName,
            enabled = enabled,
            modifier = Modifier.weight(1f),
            onChange = { variableName = it },
            placeholder = { Text("Environment Variable Name") },
        )
        AddArgument(enabled = enabled, argument = UserMcpConfigArgument.StaticTextArg("")) {
            // An empty name drops the value. A name that already exists replaces the earlier entry
            // instead of adding a duplicate.
            if (variableName.text.isNotEmpty()) {
                env[variableName.text] = it
            }
        }
    }
}
