package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.paths.ExpandablePath
import com.jetbrains.toolbox.tools.model.IDEDirectories
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.HSpacer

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
    // Remembered without keys, so this copy keeps its first value across recompositions even when
    // textFieldValue changes; only xmxFieldInputChanged gets it to update.
    val copyInputValueState = remember {
        mutableStateOf(textFieldValue)
    }

    // The local copy is shown only while its text still matches the current Xmx value
    val inputValue = if (currentXmx != copyInputValueState.value.text) inputValueState.value
    else copyInputValueState.value

    // The label, input and unit text each use alignByBaseline, so their text lines up even though
    // the input is taller.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Label(
            text = i18n.tr("Maximum heap size"),
            modifier = Modifier.alignByBaseline()
        )

        HSpacer(1.unit)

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
                    // The handler is rebuilt whenever one of the remember keys changes, so it
                    // never holds an old normalizedXmx or onChange; copyInputValueState is stable
                    // because it is remembered.
                    xmxFieldInputChanged(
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

        Text(i18n.tr("MB"), modifier = Modifier.alignByBaseline())
    }
}

/**
 * Returns the same value after forwarding it, so the caller can use the result as the field's new
 * text.
 */
private fun dataLocationInputOnChange(onChange: (String) -> Unit, value: String) = value.also { onChange(value) }

private fun ideDirectoryInputOnChange(onChange: (String) -> Unit, value: String) = value.also { onChange(value) }

/**
 * copy replaces only the second path and keeps the other three as they are; the sibling helpers
 * work the same way for their own slot.
 */
private fun ideDirectoriesWithSecondPath(
    onChange: (IDEDirectories) -> Unit,
    directories: IDEDirectories,
    value: String
) = onChange(
    directories.copy(
        second = ExpandablePath(value)
    )
)

private fun ideDirectoriesWithFirstPath(
    onChange: (IDEDirectories) -> Unit,
    directories: IDEDirectories,
    value: String
) = onChange(
    directories.copy(
        first = ExpandablePath(value)
    )
)

private fun ideDirectoriesWithFourthPath(
    onChange: (IDEDirectories) -> Unit,
    directories: IDEDirectories,
    value: String
) = onChange(
    directories.copy(
        fourth = ExpandablePath(value)
    )
)

private fun ideDirectoriesWithThirdPath(
    onChange: (IDEDirectories) -> Unit,
    directories: IDEDirectories,
    value: String
) = onChange(
    directories.copy(
        third = ExpandablePath(value)
    )
)

@Composable
private fun RowScope.editJvmOptionsFieldContent(
    i18n: I18n,
    statisticsManager: StatisticsManager,
    onClick: () -> Unit
) {
    Link(
        text = i18n.tr("Edit JVM options…"),
        modifier = Modifier.testTag("editJvmOptionsButton"),
        onClick = remember(statisticsManager, onClick) {
            {
                // The click is logged before onClick runs, so it is counted even if onClick
                // throws.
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
    // The button only sets the flag to true; nothing here sets it back to false.
    Button(
        text = i18n.tr("Reset all settings…"),
        secondary = true,
        onClick = remember { { resetAllSettingsDialogState.value = true } }
    )
}
