package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel

// Part of the top-level functions of the configuration section. It holds the JVM options and
// reset-all-settings fields, the reset confirmation dialog, and helpers for the configuration
// name, the Xmx field and the path inputs.
@Composable
private fun EditJvmOptionsField(
  onClick: () -> Unit,
) {
  val i18n = LocalI18n.current
  val statisticsManager = LocalStatisticsManager.current

  Field {
    Button(
      onClick = {
        statisticsManager.logger.log(Fus.Counters.UI.jvmOptionsEdit) {
          it.setSection(FusEnums.SelfSettingsSection.VM_OPTIONS)
          it.setGenerator(FusEnums.UIGenerator.BUTTON)
        }
        onClick()
      },
      style = OutlinedButtonStyle,
    ) {
      Text(i18n.tr("Edit"), maxLines = 1, softWrap = false)
    }
  }
}

@Composable
private fun ResetAllSettingsField(
  toolName: String,
  onConfirm: () -> Unit,
) {
  val i18n = LocalI18n.current

  // Useful Dialog values
  val resetAllSettingsDialogState = remember {
    // The dialog starts hidden. Remember keeps the flag across recompositions, so an open dialog
    // stays open.
    mutableStateOf(false)
  }
  val showResetAllSettingsDialog by resetAllSettingsDialogState

  if (showResetAllSettingsDialog) {
    ResetAllSettingsDialog(
      toolName,
      {
        // The confirm callback runs before the dialog flag is cleared, so the reset starts while
        // the dialog is still showing.
        onConfirm()
        resetAllSettingsDialogState.value = false
      },
      { resetAllSettingsDialogState.value = false }
    )
  }

  Field {
    TextButton(
      onClick = { resetAllSettingsDialogState.value = true },
      style = OutlinedButtonStyle,
    ) {
      Text(text = i18n.tr("Reset…"), maxLines = 1, softWrap = false)
    }
  }
}

@Composable
fun ResetAllSettingsDialog(
  toolName: String,
  onConfirm: () -> Unit,
  onCancel: () -> Unit
) {
  val i18n = LocalI18n.current

  Dialog(
    okText = i18n.tr("Reset"),
    okProvider = { onConfirm() },
    isDestructive = true,
    cancelText = i18n.tr("Cancel"),
    cancelProvider = { onCancel() },
  ) {
    Text(text = i18n.tr("Reset $toolName to its factory state, removing all customizations? This cannot be undone."))
  }
}

@Composable
private fun configurationSectionLambda0(i18n: I18n, scope: RowScope) {
  Text(text = i18n.tr("Configuration"))
}

private fun configurationSectionLambda10(statisticsManager: StatisticsManager,it: FusEnums.UIGenerator) {
  statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
    setAction(FusEnums.UIAction.EXPAND_SECTION)
    setGenerator(it)
    setSection(FusEnums.SelfSettingsSection.CONFIGURATION)
  }
}

private fun configurationSectionLambda21(displayName: MutableState<TextFieldValue>) = displayName.value

private fun configurationSectionLambda22(displayName: MutableState<TextFieldValue>, value: TextFieldValue) {
  displayName.value = value
}

private fun configurationSectionLambda230(
  model: InstalledToolMetaViewModel,
  displayName: MutableState<TextFieldValue>,
  it: TextFieldValue
) {
  // Only a change in text reaches the model, so moving the cursor or selection does not. An empty
  // name is passed as null.
  if (it.text != configurationSectionLambda21(displayName).text) {
    model.onCustomNameChanged(it.text.takeIf { it.isNotEmpty() })
  }
  // The state is written after the comparison because the comparison must read the previous value.
  configurationSectionLambda22(displayName, it)
}

private fun configurationSectionLambda2Validate(
  selectedPath: String?,
  defaultPath: String?
): String? {
  // Two null paths also count as equal, so they produce the warning too. Any differing pair
  // returns null, meaning no warning.
  return if (selectedPath == defaultPath) {
    "Using the default directory may cause setting conflicts with other IDEs."
  } else null
}

private fun configurationSectionLambda217(isConnectedToEnterprise: State<Boolean>) = isConnectedToEnterprise.value

private fun xmxFieldLambda61(copyInputValueState: MutableState<TextFieldValue>) = copyInputValueState.value

private fun xmxFieldLambda62(copyInputValueState: MutableState<TextFieldValue>, value: TextFieldValue) {
  copyInputValueState.value = value
}

/**
 * A null conversion returns null without being called.
 */
private suspend fun ideDirectoryInputSuspendConversion0(conversion: ((String) -> String?)?,it: String) = conversion?.invoke(it)

private suspend fun dataLocationInputSuspendConversion0(conversion: ((String) -> String?)?,it: String) = conversion?.invoke(it)

private fun resetAllSettingsFieldLambda1(resetAllSettingsDialogState: MutableState<Boolean>) = resetAllSettingsDialogState.value

private fun resetAllSettingsFieldLambda2(resetAllSettingsDialogState: MutableState<Boolean>, value: Boolean) {
  resetAllSettingsDialogState.value = value
}
