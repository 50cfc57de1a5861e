package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameter
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameterType
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.PathInput
import org.jetbrains.crystal.Checkbox

@Composable
private fun UserConfigParameter(
    parameter: DxtUserConfigParameter,
    argumentState: SnapshotStateList<UserMcpConfigArgument>,
) {
    if (parameter.multiple) {
        // TODO: support multiple values
    }
    // Only the first entry is read. The onChange handlers below keep the list at zero or one
    // entries.
    val argument = argumentState.firstOrNull()

    when (parameter.type) {
        DxtUserConfigParameterType.STRING -> {
            TODO(parameter.type.toString())
        }

        DxtUserConfigParameterType.NUMBER -> {
            TODO(parameter.type.toString())
        }

        DxtUserConfigParameterType.BOOLEAN -> {
            TODO(parameter.type.toString())
        }

        DxtUserConfigParameterType.DIRECTORY -> {
            PathInput(
                parameter.title,
                parameter.description,
                argument = argument,
                onChange = {
                    argumentState.clear()

                    if (it != null) {
                        argumentState.add(it)
                    }
                })
        }

        DxtUserConfigParameterType.FILE -> {
            PathInput(
                parameter.title,
                parameter.description,
                argument = argument,
                onChange = {
                    argumentState.clear()

                    if (it != null) {
                        argumentState.add(it)
                    }
                })
        }
    }
}

@Composable
private fun PathInput(
    label: String,
    description: String? = null,
    enabled: Boolean = true,
    argument: UserMcpConfigArgument?,
    onChange: (UserMcpConfigArgument?) -> Unit
) {
    val i18n = LocalI18n.current
    // Keyed on argument so the checkbox and text reset whenever the caller passes a different
    // argument. A project-path argument starts checked.
    var useProjectPath by remember(argument) { mutableStateOf(argument is UserMcpConfigArgument.ProjectPathArgument) }
    // Any argument other than a ValueArgument, including null, starts with empty text.
    var inputPath by remember(argument) { mutableStateOf((argument as? UserMcpConfigArgument.ValueArgument)?.value ?: "") }

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Checkbox(
            "Use project path",
            checked = useProjectPath,
            enabled = enabled,
            onCheckedChange = {
                useProjectPath = it

                if (useProjectPath) {
                    // Unchecking emits nothing. The stored argument stays a ProjectPathArgument
                    // until the path text is edited.
                    onChange(UserMcpConfigArgument.ProjectPathArgument)
                }
            })

        // Calls the imported form PathInput. The text field is disabled while the project path is
        // in use.
        PathInput(
            inputPath,
            {
                inputPath = it

                // Text edits are only reported when the project path is off, so they never replace
                // a ProjectPathArgument.
                if (!useProjectPath) {
                    onChange(UserMcpConfigArgument.ValueArgument(inputPath))
                }
                inputPath
            },
            placeholder = i18n.tr("Select\u2026"),
            enabled = enabled && !useProjectPath,
            title = label,
            description = description
        )
    }
}
