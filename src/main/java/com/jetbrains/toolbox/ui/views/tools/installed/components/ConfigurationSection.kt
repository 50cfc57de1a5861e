/*
 * Renders the collapsible Configuration section of an installed tool's settings page in Compose.
 * ConfigurationSection reads the remote environment id, statistics manager and i18n from
 * composition locals, logs a statistics event when the section is expanded, and hands everything
 * to ConfigurationSectionContent. That function shows the display name row when its flag is set
 * and other rows only when their state is present, and each edit goes back to
 * InstalledToolMetaViewModel through callbacks remembered per model or settings. Heap size is
 * converted from the JVM string form to whole MiB by normalizeXmx, checked locally, and reported
 * back as an "<n>m" string. Reset-all-settings keeps a local boolean state that opens a
 * confirmation dialog, and the dialog's buttons close it again.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.defaultFieldPaddings
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import org.jetbrains.annotations.VisibleForTesting
import kotlin.text.dropLast
import kotlin.text.lastOrNull
import kotlin.text.toLongOrNull
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.paths.ExpandablePath
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.ui.components.form.PathInput
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.components.Dialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.LocalContentColor
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.alignedByBaseline
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.localEnterpriseConfigManager
import com.jetbrains.toolbox.ui.localOsIntegration
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Alignment
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.theme.CrystalPalette
import androidx.compose.foundation.layout.width
import androidx.compose.ui.platform.testTag
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.HSpacer

/**
 * Public entry point: the header label doubles as the accessible text, and onExpand receives the
 * UI generator that opened the section, which is sent with the TOOL_CONFIGURATION_SECTION element.
 */
@Composable
fun ConfigurationSection(config: InstalledToolSettingsViewState.ConfigurationSection, model: InstalledToolMetaViewModel) {
    // A non-null remote environment id makes ConfigurationSectionContent skip the whole IntelliJ
    // settings block, which it shows only when devEnvId is null.
    val remDevId = LocalRemoteEnvironmentId.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // The scope is tied to this composition, so the openVmOptions coroutine launched from the
    // content is cancelled if the section leaves composition.
    val localScope = rememberCoroutineScope()
    CollapsibleSection(
        {
            Label(i18n.tr("Configuration"))
        },
        accessibleContent = i18n.tr("Configuration"),
        onExpand = { uiGenerator ->
            statisticsManager.sendUIButtonClicked(
                generator = uiGenerator,
                element = FusEnums.UIElement.TOOL_CONFIGURATION_SECTION
            )
        }
    ) {
        ConfigurationSectionContent(model, config, remDevId, localScope, i18n)
    }
}

/**
 * Top padding is forced to zero while start, end and bottom come from defaultFieldPaddings, so the
 * name field sits tight against the section header.
 */
@Composable
private fun DisplayNameField(value: TextFieldValue, onInput: (TextFieldValue) -> Unit) {
    val i18n = LocalI18n.current
    Field(
        contentPadding = PaddingValues(
            start = defaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
            top = 0.unit,
            end = defaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
            bottom = defaultFieldPaddings.calculateBottomPadding()
        ),
    ) {
        Label(i18n.tr("Display Name"))
        // The input is controlled: it shows only `value`, so onInput has to store each edit or the
        // typed text will not appear.
        Input(
            value = value,
            onValueChange = onInput,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Empty, non-numeric or overflowing text all become 0, e.g. "" -> 0, "12a" -> 0.
 */
private fun String.toLongOrZero(): Long {
    return toLongOrNull() ?: 0L
}

/**
 * Picks the unit from the last character and returns whole MiB: "2048m" -> 2048, "2g" -> 2048,
 * "512k" -> 512 / 1024 = 0, "1073741824" -> 1073741824 / 1024 / 1024 = 1024. An empty string has
 * no last char and falls to the byte branch, giving 0, and "1.5g" gives 0 * 1024 = 0.
 */
@VisibleForTesting
fun normalizeXmx(xmx: String): Long {
    return when (xmx.lastOrNull()) {
        'k', 'K' -> xmx.dropLast(1).toLongOrZero() / 1024
        'm', 'M' -> xmx.dropLast(1).toLongOrZero()
        'g', 'G' -> xmx.dropLast(1).toLongOrZero() * 1024
        else -> xmx.toLongOrZero() / 1024 / 1024 // If no suffix, then default is bytes
    }
}

/**
 * Edits the heap size in MiB. It shows the stored value, flags non-numbers and values below the
 * IDE default, and calls onChange with "<n>m" only for a new value that meets the default.
 */
@Composable
private fun XmxField(xmx: String?, defaultXmx: String, onChange: (String) -> Unit) {
    val i18n = LocalI18n.current

    // Note: all normalized Xmx values are expressed in MiB.
    val normalizedXmx = xmx?.let { normalizeXmx(it) }
    // The default is parsed again only when defaultXmx changes, not on every recomposition.
    val normalizedDefaultXmx = remember(defaultXmx) {
        normalizeXmx(defaultXmx)
    }

    // A null xmx shows an empty field, and the cursor starts at the end of the text.
    val xmxStr = normalizedXmx?.toString() ?: ""
    val textFieldValue = TextFieldValue(xmxStr, selection = TextRange(xmxStr.length))
    // Keyed on xmxStr: after onChange is stored and the new xmx comes back, the state is rebuilt
    // to show it; while xmx is unchanged, typed text survives recomposition.
    val inputValueState = remember(xmxStr) { mutableStateOf(textFieldValue) }
    val input = derivedStateOf(structuralEqualityPolicy()) { inputValueState.value.text }
    // Non-empty text that is not a Long is invalid: "12a" and a 20-digit number are invalid, and
    // "" is not.
    val isInvalidXmxState = derivedStateOf(structuralEqualityPolicy()) {
        input.value.isNotEmpty() && input.value.toLongOrNull() == null
    }
    // Out of range only when the text parses and is below the default: with a default of "750m",
    // "512" is out of range, while "" and "12a" are not.
    val isOutOfRangeXmxState = derivedStateOf(structuralEqualityPolicy()) {
        input.value.toLongOrNull()?.let { it < normalizedDefaultXmx } ?: false
    }
    // Neither error means valid, so an empty field counts as valid and shows the restart hint.
    val isValidXmxState = derivedStateOf(structuralEqualityPolicy()) {
        !isInvalidXmxState.value && !isOutOfRangeXmxState.value
    }

    Field(
        assistiveContent = {
            when {
                // The two error states cannot both be true, because out-of-range needs the text to
                // parse, and valid is true exactly when neither is. So exactly one branch shows a
                // message.
                isInvalidXmxState.value -> Message(i18n.tr("Please enter a valid number"), errorType = true)
                isOutOfRangeXmxState.value -> Message(
                    "${i18n.tr("IDE requires at least")}: ${i18n.tr("$normalizedDefaultXmx MiB")}",
                    errorType = true
                )
                isValidXmxState.value -> Message(i18n.tr("IDE restart is required for changes to take effect"))
            }
        }
    ) {
        // The label says MiB because the field works in normalized MiB values, not in the stored
        // suffix form.
        Label(i18n.tr("Max heap size (MiB)"))

        // Remembered so the same requester stays attached to the input across recompositions.
        val focusRequester = remember { FocusRequester() }

        Input(
            modifier = Modifier.focusRequester(focusRequester)
                .onFocusChanged { state ->
                    if (state.hasFocus) {
                        // Gaining focus selects all of the text, so the next keystroke replaces
                        // the old value.
                        inputValueState.value = inputValueState.value.copy(
                            selection = TextRange(0, inputValueState.value.text.length)
                        )
                    }
                },
            value = inputValueState.value,
            onValueChange = {
                inputValueState.value = it
                // The input is entered in MiB, so it is taken as a plain number
                val onChangeXmx = it.text.toLongOrZero()
                if (it.text == xmxStr) {
                    // Typing back the stored value, e.g. "2048" when xmx is "2048m", updates the
                    // field but reports nothing.
                    return@Input
                }
                if (normalizedXmx != onChangeXmx && onChangeXmx >= normalizedDefaultXmx) {
                    // Typed text is parsed with toLongOrZero, so empty or invalid text becomes 0
                    // and is sent only if the default is also 0. With a default of 750 and current
                    // 2048, typing "4096" after select-all sends nothing for "4", "40" or "409"
                    // (below 750) and sends "4096m" on the last key.
                    onChange("${onChangeXmx}m")
                }
            },
            isError = !isValidXmxState.value,
        )
    }
}

/**
 * PathInput takes a String -> String callback, so onChange is wrapped to pass the value on and
 * return it unchanged.
 */
@Composable
private fun DataLocationInput(
    dataLocation: String,
    onChange: (String) -> Unit,
    enabled: Boolean = true,
    validate: ((String) -> String)? = null,
) {
    val stringResources = LocalI18n.current
    // Keyed on onChange so the wrapper keeps its identity until the caller passes a new callback.
    val changeCallback: (String) -> String = androidx.compose.runtime.remember(onChange) {
        { onChange(it); it }
    }
    PathInput(
        path = dataLocation,
        onValueChange = changeCallback,
        filePickerLabel = stringResources.tr("Select…"),
        enabled = enabled,
        label = stringResources.tr("System, config and logs directory"),
        // The plain validator is adapted to the suspending callback PathInput expects
        validate = validate
    )
}

/**
 * Same wrapping as DataLocationInput, with the label localized from the given LocalizableString.
 */
@Composable
private fun IDEDirectoryInput(
    path: String,
    name: LocalizableString,
    onChange: (String) -> Unit,
    enabled: Boolean = true,
    validate: ((String) -> String)? = null,
) {
    val stringResources = LocalI18n.current
    // The label is resolved with the current i18n, so it follows the active language.
    val label = localize(name, stringResources)
    val buttonLabel = stringResources.tr("Select…")
    val changeCallback: (String) -> String = androidx.compose.runtime.remember(onChange) {
        { onChange(it); it }
    }
    PathInput(
        path = path,
        onValueChange = changeCallback,
        filePickerLabel = buttonLabel,
        enabled = enabled,
        label = label,
        // The plain validator is adapted to the suspending callback PathInput expects
        validate = validate
    )
}

/**
 * Shows the config, system, plugins and logs paths. Each edit replaces one slot through copy and
 * keeps the other three.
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
    // A null slot is shown as an empty string, and storing an edit always makes that slot a
    // non-null ExpandablePath, even when the text is empty.
    IDEDirectoryInput(
        path = ideDirectories.config?.value.orEmpty(),
        name = trl("Config directory"),
        onChange = androidx.compose.runtime.remember(onChange, ideDirectories) {
            { value: String -> onChange(ideDirectories.copy(config = ExpandablePath(value))) }
        },
        enabled = enabled,
        validate = validateConfig
    )
    // Every callback is keyed on ideDirectories as well as onChange, so it copies the latest
    // directories. A callback holding an older instance would undo another slot's earlier edit.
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

// Part of the top-level functions of the configuration section. It holds the JVM options and
// reset-all-settings fields, the reset confirmation dialog, and helpers for the configuration
// name, the Xmx field and the path inputs.
@Composable
private fun EditJvmOptionsField(
  onClick: () -> Unit,
) {
  // Localized button text and the statistics logger both come from composition locals.
  val i18n = LocalI18n.current
  val statisticsManager = LocalStatisticsManager.current

  Field {
    // The jvmOptionsEdit counter is logged before onClick, so the event is recorded even if the
    // action then fails.
    Button(
      onClick = {
        statisticsManager.logger.log(Fus.Counters.UI.jvmOptionsEdit)
        onClick()
      },
    ) {
      Text(i18n.tr("Edit"), maxLines = 1, softWrap = false)
    }
  }
}

/**
 * The dialog's visibility is local to this field: the button sets it, and either dialog button
 * clears it.
 */
@Composable
private fun ResetAllSettingsField(
  toolName: String,
  onConfirm: () -> Unit,
) {
  val i18n = LocalI18n.current

  // Useful Dialog values
  val resetAllSettingsDialogState = remember {
    // The visibility state is remembered without keys and starts closed each time the field enters
    // composition.
    mutableStateOf(false)
  }
  // Reading through the delegate makes this composable recompose when the flag changes.
  val showResetAllSettingsDialog by resetAllSettingsDialogState

  if (showResetAllSettingsDialog) {
    ResetAllSettingsDialog(
      toolName,
      {
        // Confirm runs the reset first, then hides the dialog; cancel only hides it.
        onConfirm()
        resetAllSettingsDialogState.value = false
      },
      { resetAllSettingsDialogState.value = false }
    )
  }

  Field {
    // The button only opens the dialog, and nothing is reset until the user confirms.
    Button(
      onClick = { resetAllSettingsDialogState.value = true },
    ) {
      Text(text = i18n.tr("Reset…"), maxLines = 1, softWrap = false)
    }
  }
}

/**
 * Styled as dangerous. The dialog does not hide itself, so the caller must stop composing it from
 * onConfirm and onCancel.
 */
@Composable
fun ResetAllSettingsDialog(
  toolName: String,
  onConfirm: () -> Unit,
  onCancel: () -> Unit
) {
  val i18n = LocalI18n.current

  Dialog(
    primaryButton = i18n.tr("Reset"),
    onPrimaryAction = { onConfirm() },
    danger = true,
    dismissButton = i18n.tr("Cancel"),
    onDismissAction = { onCancel() },
  ) {
    // The tool name is put into the text before it is passed to tr.
    Text(text = i18n.tr("Reset $toolName to its factory state, removing all customizations? This cannot be undone."))
  }
}

@Composable
private fun configurationSectionTitle(i18n: I18n, scope: RowScope) {
  Text(text = i18n.tr("Configuration"))
}

/**
 * Records an EXPAND_SECTION action for the CONFIGURATION settings section, along with how it was
 * opened.
 */
private fun logConfigurationSectionExpanded(statisticsManager: StatisticsManager,generator: FusEnums.UIGenerator) {
  statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
    setAction(FusEnums.UIAction.EXPAND_SECTION)
    setGenerator(generator)
    section = FusEnums.SelfSettingsSection.CONFIGURATION
  }
}

private fun currentDisplayName(displayName: MutableState<TextFieldValue>) = displayName.value

private fun setDisplayName(displayName: MutableState<TextFieldValue>, value: TextFieldValue) {
  displayName.value = value
}

/**
 * Only a text change reaches the model, so cursor or selection moves alone are not reported. Empty
 * text is sent as null. The new value is always stored, so selection changes still show.
 */
private fun onDisplayNameInput(
  model: InstalledToolMetaViewModel,
  displayName: MutableState<TextFieldValue>,
  newValue: TextFieldValue
) {
  if (newValue.text != currentDisplayName(displayName).text) {
    model.onCustomNameChanged(newValue.text.takeIf { it.isNotEmpty() })
  }
  setDisplayName(displayName, newValue)
}

/**
 * Returns the warning when the chosen path equals the default, which includes both being null; any
 * other pair gives null.
 */
private fun defaultDirectoryWarning(
  selectedPath: String?,
  defaultPath: String?
): String? {
  return if (selectedPath == defaultPath) {
    "Using the default directory may cause setting conflicts with other IDEs."
  } else null
}

private fun enterpriseConnected(isConnectedToEnterprise: State<Boolean>) = isConnectedToEnterprise.value

private fun xmxCopyInputValue(copyInputValueState: MutableState<TextFieldValue>) = copyInputValueState.value

private fun setXmxCopyInputValue(copyInputValueState: MutableState<TextFieldValue>, value: TextFieldValue) {
  copyInputValueState.value = value
}

/**
 * A null conversion gives null; otherwise the input's conversion result is returned.
 */
private suspend fun convertIdeDirectoryInput(conversion: ((String) -> String?)?,input: String) = conversion?.invoke(input)

private suspend fun convertDataLocationInput(conversion: ((String) -> String?)?,input: String) = conversion?.invoke(input)

private fun resetAllSettingsDialogShown(resetAllSettingsDialogState: MutableState<Boolean>) = resetAllSettingsDialogState.value

private fun setResetAllSettingsDialogShown(resetAllSettingsDialogState: MutableState<Boolean>, value: Boolean) {
  resetAllSettingsDialogState.value = value
}

/**
 * Shown only when there is no reason against shared VM options. The folder button opens
 * ijSettings.defaultSettingsLocation itself, not the displayed text with break opportunities.
 */
@Composable
private fun DefaultSettingsLocationRow(
    reasonForNoSharedVmOptions: String?,
    defaultSettingsLocation: String,
    i18n: I18n,
    osIntegration: OSIntegrationManager,
    ijSettings: InstalledToolSettingsViewState.IntelliJSettings,
) {
    if (reasonForNoSharedVmOptions == null) {
        Row(horizontalArrangement = Arrangement.spacedBy(0.25.unit)) {
            alignedByBaseline {
                TooltipArea(
                    i18n.tr(
                        "Show in {{fileManager}}",
                        "fileManager" to osIntegration.fileManagerName
                    )
                ) {
                    IconButton(
                        icon = GenericImageKeys.Folder,
                        size = 1.75.unit,
                        iconSize = 2.25.unit,
                        tint = LocalContentColor.current,
                        onClick = remember(ijSettings, osIntegration) {
                            {
                                // With no default location set, the click does nothing.
                                ijSettings.defaultSettingsLocation?.let {
                                    osIntegration.openPath(it)
                                }
                            }
                        },
                    )
                }
            }

            // Aligned by baseline so the path text lines up with the icon row.
            Text(
                text = defaultSettingsLocation,
                modifier = Modifier.alignByBaseline()
            )
        }
    }
}

/**
 * When a reason is given, hovering the label shows it as a tooltip; otherwise the plain label is
 * shown.
 */
@Composable
private fun SharedJvmOptionsLocation(reasonForNoSharedVmOptions: String?, i18n: I18n) {
    if (reasonForNoSharedVmOptions != null) {
        TooltipArea(reasonForNoSharedVmOptions) {
            Text(text = i18n.tr("Shared JVM options file location"))
        }
    } else {
        Text(text = i18n.tr("Shared JVM options file location"))
    }
}

@Composable
private fun RowScope.CustomVmOptionsReason(reasonForNoCustomVmOptions: String?) {
    // Nothing is drawn when there is no reason.
    if (reasonForNoCustomVmOptions != null) {
        Text(text = reasonForNoCustomVmOptions, modifier = Modifier.alignByBaseline())
    }
}

@Composable
private fun PerToolJvmOptionsLocation(i18n: I18n) {
    Text(text = i18n.tr("Per-tool JVM options file location"))
}

/**
 * Copies the settings with only the auto-attach flag changed, and hands the copy to the model's
 * normal settings callback.
 */
private fun InstalledToolMetaViewModel.intelliJSettingsChanged(
    ijSettings: InstalledToolSettingsViewState.IntelliJSettings,
    changedAutoAttachAsDetachedEnabled: Boolean,
) {
    onIntellijSettingsChanged(
        ijSettings.copy(
            changedAutoAttachAsDetachedEnabled = changedAutoAttachAsDetachedEnabled
        )
    )
}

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
    // Remembered without keys, so later changes to state.displayName do not overwrite the field.
    // After the first composition the local text is what the user sees.
    val displayName = remember {
        mutableStateOf(TextFieldValue(state.displayName ?: ""))
    }
    val internalDisplayName = currentDisplayName(displayName)

    // The field uses the local state, and onDisplayNameInput keeps that state and the model in
    // step.
    if (state.showDisplayName) {
        DisplayNameField(
            value = internalDisplayName,
            onInput = remember(model) {
                { onDisplayNameInput(model, displayName, it) }
            }
        )
    }

    // A null runAsAdmin hides the row, and a non-null value is only the starting value of the
    // toggle.
    state.runAsAdmin?.let {
        BooleanPreference(
            label = i18n.tr("Run as administrator"),
            initialValue = it,
            onValueChanged = remember(model) {
                // The method reference is remembered per model, so the toggle gets the same
                // callback across recompositions.
                model::onRunAsAdministratorValueChanged
            }
        )
    }

    state.runInSplitMode?.let {
        BooleanPreference(
            label = "Run in Split mode",
            initialValue = it,
            onValueChanged = remember(model) {
                model::onRunInSplitModeValueChanged
            }
        )
    }

    // IntelliJ settings are edited only for a local tool: a non-null devEnvId drops the whole
    // block, including memory, paths, JVM options and reset.
    state.intellijSettings?.takeIf { devEnvId == null }?.let { settings ->
        val osIntegration = localOsIntegration.current
        // Path text with break opportunities after each separator
        val defaultSettingsLocation = remember(settings.defaultSettingsLocation) {
            (settings.defaultSettingsLocation?.toString() ?: "").breakable(File.separatorChar)
        }
        // The name slot shows the shared JVM options label and the folder row for the default
        // settings location.
        Field(
            nameContent = { installLocationContent(settings, model, defaultSettingsLocation, i18n, osIntegration) }
        )

        // Each heap change copies the current settings with the new "<n>m" string and sends the
        // full settings object to the model.
        XmxField(
            xmx = settings.xmx,
            defaultXmx = settings.defaultXmx,
            onChange = remember(model, settings) {
                { model.onIntellijSettingsChanged(settings.copy(xmx = it)) }
            }
        )

        // Directory inputs appear only when default VM options are not in use. Advanced management
        // shows four paths; otherwise one data location goes through onDataLocationChanged
        // instead.
        if (!settings.useDefaultVmOptions) {
            if (settings.advancedIDEDirectoryManagementEnabled) {
                IDEDirectoriesInput(
                    ideDirectories = settings.ideDirectories,
                    onChange = remember(model, settings) {
                        { model.onIntellijSettingsChanged(settings.copy(ideDirectories = it)) }
                    },
                )
            } else {
                DataLocationInput(
                    dataLocation = settings.dataLocation,
                    onChange = remember(model, settings) {
                        { model.onDataLocationChanged(settings.copy(dataLocation = it)) }
                    },
                )
            }
        }

        // openVmOptions is a suspend call, so the click launches it in the section's scope instead
        // of running it inline.
        EditJvmOptionsField(
            onClick = remember(scope, model) {
                { scope.launch { model.openVmOptions() } }
            }
        )

        val enterpriseConfigManager = localEnterpriseConfigManager.current
        // The enterprise connection flow is collected as state, so the reset row appears or
        // disappears as the connection changes.
        val isConnectedToEnterprise by enterpriseConfigManager.isConnected().collectAsState()
        if (isConnectedToEnterprise) {
            // Reset is offered only to an enterprise-connected local tool, because it sits inside
            // the IntelliJ settings block.
            ResetAllSettingsField(
                toolName = state.resetAllSettingsToolName,
                onConfirm = remember(model) {
                    model::resetAllSettings
                }
            )
        }
    }

    // A null shellScript hides the script name row.
    state.shellScript?.let {
        ShellScriptNameField(
            scriptName = it.name,
            defaultShellScriptName = it.defaultName,
            onChange = remember(model) {
                model::onShellScriptNameChanged
            }
        )
    }
}

// Content of the display name field, the hints below the heap size field,
// and the heap size input handler.

@Composable
private fun RowScope.displayNameFieldContent(
    value: TextFieldValue,
    onInput: (TextFieldValue) -> Unit,
    i18n: I18n
) {
    // The input is labelled inside the box instead of having a separate label row.
    Input(
        value = value,
        onInput = onInput,
        label = i18n.tr("Display name")
    )
}

/**
 * The three hints are stacked in one Box at the top start and fade in or out. Because exactly one
 * state is true at a time, a single hint stays in view once the fades settle.
 */
@Composable
private fun ColumnScope.xmxFieldHints(
    isValidXmxState: State<Boolean>,
    isInvalidXmxState: State<Boolean>,
    isOutOfRangeXmxState: State<Boolean>,
    i18n: I18n,
    normalizedDefaultXmx: Long
) {
    Box(
        contentAlignment = Alignment.TopStart,
    ) {

        FastFadeInOut(isValidXmxState.value) {
            // With a default of 750, this reads "Heap size in mebibytes. Default is 750 MiB".
            Text(i18n.tr("Heap size in mebibytes. Default is {{size}} MiB", "size" to normalizedDefaultXmx.toString()))
        }

        FastFadeInOut(isInvalidXmxState.value) {
            Text(
                i18n.tr("Heap size must be a number"),
                style = MaterialTheme.typography.body2.copy(color = CrystalPalette.Statuses.redText.current)
            )
        }

        FastFadeInOut(isOutOfRangeXmxState.value) {
            Text(
                i18n.tr("Heap size cannot be less than {{minValue}} MiB", "minValue" to normalizedDefaultXmx.toString()),
                style = MaterialTheme.typography.body2.copy(color = CrystalPalette.Statuses.redText.current)
            )
        }
    }
}

// Reports a change only for a valid, non-empty heap size that differs from the current one.
private fun onXmxInput(
    inputValueState: MutableState<TextFieldValue>,
    isValidXmxState: State<Boolean>,
    normalizedXmx: Long?,
    onChange: (String) -> Unit,
    copyInputValueState: MutableState<TextFieldValue>,
    inputValue: TextFieldValue
) {
    // Both the main state and the local copy get the typed value, so either can be shown next by
    // xmxFieldContent.
    inputValueState.value = inputValue
    copyInputValueState.value = inputValue
    if (isValidXmxState.value) {
        val inputText = inputValue.text
        // Nothing is sent for empty text or a number equal to the current one. With current 2048,
        // "4096" sends "4096m" and "2048" sends nothing.
        if (inputText.isNotEmpty() && inputText.toLongOrNull() != normalizedXmx) {
            onChange(inputText + "m")
        }
    }
}

// Row contents for the Xmx heap field, the edit-JVM-options link and the reset-all-settings button,
// plus small callbacks for the data location and IDE directory fields.
@Composable
private fun RowScope.xmxFieldContent(
    currentXmx: String,
    inputValueState: MutableState<TextFieldValue>,
    textFieldValue: TextFieldValue,
    i18n: I18n,
    normalizedDefaultXmx: Long,
    isValidXmxState: State<Boolean>,
    normalizedXmx: Long?,
    onChange: (String) -> Unit
) {
    // Starts from the first value passed in and keeps the user's typed value afterwards.
    val copyInputValueState = remember {
        mutableStateOf(textFieldValue)
    }

    // The local copy is shown only while its text still matches the current Xmx value
    val inputValue = if (currentXmx != copyInputValueState.value.text) inputValueState.value
    else copyInputValueState.value

    Row(verticalAlignment = Alignment.CenterVertically) {
        Label(
            text = i18n.tr("Maximum heap size"),
            modifier = Modifier.alignByBaseline()
        )

        HSpacer(1.unit)

        // Tagged "heapSize" so tests can find it, and the placeholder shows the default MiB value
        // when the field is empty.
        Input(
            value = inputValue,
            modifier = Modifier
                .alignByBaseline()
                .width(7.unit)
                .testTag("heapSize"),
            isError = !isValidXmxState.value,
            placeholder = normalizedDefaultXmx.toString(),
            onValueChange = remember(inputValueState, isValidXmxState, normalizedXmx, onChange) {
                {
                    // The handler stores the value in both states before deciding whether to
                    // report it.
                    onXmxInput(
                        inputValueState,
                        isValidXmxState,
                        normalizedXmx,
                        onChange,
                        copyInputValueState,
                        it
                    )
                }
            }
        )

        HSpacer(1.unit)

        // The unit text follows the input on the same baseline.
        Text(i18n.tr("MB"), modifier = Modifier.alignByBaseline())
    }
}

/**
 * Calls onChange, then returns the same value, matching the String -> String shape PathInput
 * takes.
 */
private fun dataLocationInputOnChange(onChange: (String) -> Unit, value: String) = value.also { onChange(value) }

/**
 * Same pass-through as the data location helper: report, then return the value unchanged.
 */
private fun ideDirectoryInputOnChange(onChange: (String) -> Unit, value: String) = value.also { onChange(value) }

/**
 * copy replaces only the system path and keeps the other three as they are; the sibling helpers
 * work the same way for their own slot.
 */
private fun ideDirectoriesWithSystemPath(
    onChange: (IDEDirectories) -> Unit,
    directories: IDEDirectories,
    value: String
) = onChange(
    directories.copy(
        system = ExpandablePath(value)
    )
)

private fun ideDirectoriesWithConfigPath(
    onChange: (IDEDirectories) -> Unit,
    directories: IDEDirectories,
    value: String
) = onChange(
    directories.copy(
        config = ExpandablePath(value)
    )
)

private fun ideDirectoriesWithLogsPath(
    onChange: (IDEDirectories) -> Unit,
    directories: IDEDirectories,
    value: String
) = onChange(
    directories.copy(
        logs = ExpandablePath(value)
    )
)

private fun ideDirectoriesWithPluginsPath(
    onChange: (IDEDirectories) -> Unit,
    directories: IDEDirectories,
    value: String
) = onChange(
    directories.copy(
        plugins = ExpandablePath(value)
    )
)

@Composable
private fun RowScope.editJvmOptionsFieldContent(
    i18n: I18n,
    statisticsManager: StatisticsManager,
    onClick: () -> Unit
) {
    // Tagged "editJvmOptionsButton" so tests can find the link.
    Link(
        text = i18n.tr("Edit JVM options…"),
        modifier = Modifier.testTag("editJvmOptionsButton"),
        onClick = remember(statisticsManager, onClick) {
            {
                // Always logged as an OPEN action from the MOUSE generator, whatever input
                // triggered the link, and before onClick runs.
                statisticsManager.logger.log(
                    Fus.Counters.UI.vMOptions,
                    FusEnums.UIAction.OPEN,
                    FusEnums.UIGenerator.MOUSE
                )
                onClick()
            }
        }
    )
}

@Composable
private fun RowScope.resetAllSettingsFieldContent(
    i18n: I18n,
    resetAllSettingsDialogState: MutableState<Boolean>
) {
    // The button only sets the dialog flag, and the dialog itself is driven by whoever reads that
    // state.
    Button(
        i18n.tr("Reset all settings…"),
        onClick = remember { { resetAllSettingsDialogState.value = true } }
    )
}

// An assistive line under a field; errors in the error colour.
@Composable
private fun Message(text: String, errorType: Boolean = false) {
    // Color.Unspecified lets the text keep its normal content colour; only error messages get the
    // red status colour.
    Text(text, style = MaterialTheme.typography.body2, color = if (errorType) CrystalPalette.Statuses.redText.current else Color.Unspecified)
}

// Where the tool's settings live: the shared JVM options file and the folder that holds it.
@Composable
private fun installLocationContent(
    settings: InstalledToolSettingsViewState.IntelliJSettings,
    model: InstalledToolMetaViewModel,
    defaultSettingsLocation: String,
    i18n: I18n,
    osIntegration: OSIntegrationManager,
) {
    // Both rows get a null reason, so the label has no tooltip and the folder row is always shown.
    Column {
        SharedJvmOptionsLocation(null, i18n)
        DefaultSettingsLocationRow(null, defaultSettingsLocation, i18n, osIntegration, settings)
    }
}
