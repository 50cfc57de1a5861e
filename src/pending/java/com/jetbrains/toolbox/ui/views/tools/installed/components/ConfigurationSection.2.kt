package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.paths.ExpandablePath
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.PathInput

@Composable
private fun DataLocationInput(
    dataLocation: String,
    onChange: (String) -> Unit,
    enabled: Boolean = true,
    validate: ((String) -> String)? = null,
) {
    val stringResources = LocalI18n.current
    // PathInput's onChange returns a String, so the wrapper forwards the value and hands it back
    // unchanged. Remembering it per onChange keeps the same lambda across recompositions.
    val changeCallback: (String) -> String = androidx.compose.runtime.remember(onChange) {
        { onChange(it); it }
    }
    PathInput(
        path = dataLocation,
        onChange = changeCallback,
        buttonLabel = stringResources.tr("Select…"),
        enabled = enabled,
        label = stringResources.tr("System, config and logs directory"),
        // The plain validator is adapted to the suspending callback PathInput expects
        onValidate = validate
    )
}

@Composable
private fun IDEDirectoryInput(
    path: String,
    name: LocalizableString,
    onChange: (String) -> Unit,
    enabled: Boolean = true,
    validate: ((String) -> String)? = null,
) {
    val stringResources = LocalI18n.current
    val label = localize(name, stringResources)
    val buttonLabel = stringResources.tr("Select…")
    // Same wrapper as in DataLocationInput, recreated only when onChange changes.
    val changeCallback: (String) -> String = androidx.compose.runtime.remember(onChange) {
        { onChange(it); it }
    }
    PathInput(
        path = path,
        onChange = changeCallback,
        buttonLabel = buttonLabel,
        enabled = enabled,
        label = label,
        // The plain validator is adapted to the suspending callback PathInput expects
        onValidate = validate
    )
}

/**
 * Four directory fields, each with its own validator. Any change reports a whole new
 * IDEDirectories with just that field replaced.
 */
@Composable
private fun IDEDirectoriesInput(
    ideDirectories: IDEDirectories,
    onChange: (IDEDirectories) -> Unit,
    enabled: Boolean = true,
    validateConfig: ((String) -> String)? = null,
    validateSystem: ((String) -> String)? = null,
    validatePlugins: ((String) -> String)? = null,
    validateLogs: ((String) -> String)? = null,
) {
    // Each callback is keyed on ideDirectories as well as onChange. Its copy then starts from the
    // current directories, so editing one field keeps the latest values of the other three instead
    // of a stale snapshot.
    IDEDirectoryInput(
        path = ideDirectories.config?.value.orEmpty(),
        name = trl("Config directory"),
        onChange = androidx.compose.runtime.remember(onChange, ideDirectories) {
            { value: String -> onChange(ideDirectories.copy(config = ExpandablePath(value))) }
        },
        enabled = enabled,
        validate = validateConfig
    )
    // A null directory is shown as an empty field, and an edit always stores an ExpandablePath,
    // never null.
    IDEDirectoryInput(
        path = ideDirectories.system?.value.orEmpty(),
        name = trl("System directory"),
        onChange = androidx.compose.runtime.remember(onChange, ideDirectories) {
            { value: String -> onChange(ideDirectories.copy(system = ExpandablePath(value))) }
        },
        enabled = enabled,
        validate = validateSystem
    )
    IDEDirectoryInput(
        path = ideDirectories.plugins?.value.orEmpty(),
        name = trl("Plugins directory"),
        onChange = androidx.compose.runtime.remember(onChange, ideDirectories) {
            { value: String -> onChange(ideDirectories.copy(plugins = ExpandablePath(value))) }
        },
        enabled = enabled,
        validate = validatePlugins
    )
    IDEDirectoryInput(
        path = ideDirectories.logs?.value.orEmpty(),
        name = trl("Logs directory"),
        onChange = androidx.compose.runtime.remember(onChange, ideDirectories) {
            { value: String -> onChange(ideDirectories.copy(logs = ExpandablePath(value))) }
        },
        enabled = enabled,
        validate = validateLogs
    )
}
