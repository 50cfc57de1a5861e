package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.localEnterpriseConfigManager
import com.jetbrains.toolbox.ui.localOsIntegration
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.layout.CollapsibleColumnScope

// Lays out the tool's settings rows: display name, run options, IntelliJ paths
// and memory, JVM options, enterprise reset and the shell script name.
@Composable
internal fun CollapsibleColumnScope.ConfigurationSectionContent(
    model: InstalledToolMetaViewModel,
    state: InstalledToolSettingsViewState.ConfigurationSection,
    devEnvId: DevEnvironmentId?,
    scope: CoroutineScope,
    i18n: I18n
) {
    // Keyless remember builds the field state once, so a later change to state.displayName does
    // not overwrite what the user is typing.
    val displayName = remember {
        // A null display name starts the field empty.
        mutableStateOf(TextFieldValue(state.displayName ?: ""))
    }
    val internalDisplayName = currentDisplayName(displayName)

    // Remembered on model so the callback keeps one instance across recompositions until the model
    // changes.
    DisplayNameField(
        value = internalDisplayName,
        onValueChanged = remember(model) {
            { onDisplayNameChanged(model, displayName, it) }
        }
    )

    // Each optional row is shown only when its value is non-null.
    state.runAsAdmin?.let {
        BooleanPreference(
            label = i18n.tr("Run as administrator"),
            initialValue = it,
            onValueChanged = remember(model) {
                model::setRunAsAdmin
            }
        )
    }

    state.runInSplitMode?.let {
        BooleanPreference(
            label = "Run in Split mode",
            initialValue = it,
            onValueChanged = remember(model) {
                model::setRunInSplitMode
            }
        )
    }

    // IntelliJ rows appear only when settings exist and devEnvId is null.
    state.intellijSettings?.takeIf { devEnvId == null }?.let { settings ->
        val osIntegration = localOsIntegration.current
        // Path text with break opportunities after each separator
        val defaultSettingsLocation = remember(settings.defaultSettingsLocation) {
            (settings.defaultSettingsLocation?.toString() ?: "").breakable(File.separatorChar)
        }
        Field(
            nameContent = { installLocationContent(settings, model, defaultSettingsLocation, i18n, osIntegration, it) }
        )

        XmxField(
            value = settings.xmx,
            defaultXmx = settings.defaultXmx,
            onValueChanged = remember(model, settings) {
                { onXmxChanged(model, settings, it) }
            }
        )

        // Directory inputs are hidden while default VM options are in use; the advanced flag then
        // chooses per-directory inputs over a single data location.
        if (!settings.useDefaultVmOptions) {
            if (settings.advancedIDEDirectoryManagementEnabled) {
                IDEDirectoriesInput(
                    value = settings.ideDirectories,
                    onValueChanged = remember(model, settings) {
                        { onIdeDirectoriesChanged(model, settings, it) }
                    },
                    configDirectoryValueChanged = remember(settings) {
                        { onConfigDirectoryChanged(settings, it) }
                    },
                    systemDirectoryValueChanged = remember(settings) {
                        { onSystemDirectoryChanged(settings, it) }
                    },
                    logsDirectoryValueChanged = remember(settings) {
                        { onLogsDirectoryChanged(settings, it) }
                    },
                    pre223LogsDirectoryValueChanged = remember(settings) {
                        { onPre223LogsDirectoryChanged(settings, it) }
                    }
                )
            } else {
                DataLocationInput(
                    value = settings.dataLocation,
                    onValueChanged = remember(model, settings) {
                        { onDataLocationChanged(model, settings, it) }
                    },
                    onNewDirectory = remember(settings) {
                        { onDataLocationFieldChanged(settings, it) }
                    }
                )
            }
        }

        // The edit runs in the given scope, so the click handler returns at once.
        EditJvmOptionsField(
            onClick = remember(scope, model) {
                { scope.launch { model.editJvmOptions() } }
            }
        )

        val enterpriseConfigManager = localEnterpriseConfigManager.current
        // Collecting as state recomposes when the connection changes, so the reset row appears and
        // disappears with it.
        val isConnectedToEnterprise by enterpriseConfigManager.isConnected().collectAsState()
        if (isConnectedToEnterprise) {
            ResetAllSettingsField(
                toolName = state.resetAllSettingsToolName,
                onResetAllSettings = remember(model) {
                    model::resetAllSettings
                }
            )
        }
    }

    state.shellScript?.let {
        ShellScriptNameField(
            name = it.name,
            defaultName = it.defaultName,
            onNameChanged = remember(model) {
                model::setShellScriptName
            }
        )
    }
}
