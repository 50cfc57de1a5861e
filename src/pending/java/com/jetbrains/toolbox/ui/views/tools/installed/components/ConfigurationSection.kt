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

@Composable
fun ConfigurationSection(config: InstalledToolSettingsViewState.ConfigurationSection, model: InstalledToolMetaViewModel) {
    val remDevId = LocalRemoteEnvironmentId.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val localScope = rememberCoroutineScope()
    CollapsibleSection(
        {
            Label(i18n.tr("Configuration"))
        },
        title = i18n.tr("Configuration"),
        onToggle = { uiGenerator ->
            statisticsManager.sendUIButtonClicked(
                generator = uiGenerator,
                element = FusEnums.UIElement.TOOL_CONFIGURATION_SECTION
            )
        }
    ) {
        if (config.showDisplayName) {
            DisplayNameField(
                value = config.displayName,
                onInput = model::onDisplayNameChange
            )
        }
    }
}

@Composable
private fun DisplayNameField(value: TextFieldValue, onInput: (TextFieldValue) -> Unit) {
    val i18n = LocalI18n.current
    // The top padding is dropped. Start and end are always resolved for left-to-right layout.
    Field(
        contentPadding = PaddingValues(
            start = defaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
            top = 0.unit,
            end = defaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
            bottom = defaultFieldPaddings.calculateBottomPadding()
        ),
    ) {
        Label(i18n.tr("Display Name"))
        TextInput(
            value = value,
            onValueChange = onInput,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Non-numeric, empty or overflowing text becomes 0, not an error.
 */
private fun String.toLongOrZero(): Long {
    return toLongOrNull() ?: 0L
}

@VisibleForTesting
fun normalizeXmx(xmx: String): Long {
    return when (xmx.lastOrNull()) {
        'k', 'K' -> xmx.dropLast(1).toLongOrZero() / 1024
        'm', 'M' -> xmx.dropLast(1).toLongOrZero()
        'g', 'G' -> xmx.dropLast(1).toLongOrZero() * 1024
        else -> xmx.toLongOrZero() / 1024 / 1024 // If no suffix, then default is bytes
    }
}

@Composable
private fun XmxField(xmx: String?, defaultXmx: String, onChange: (String) -> Unit) {
    val i18n = LocalI18n.current

    // Note: all normalized Xmx values are expressed in MiB.
    val normalizedXmx = xmx?.let { normalizeXmx(it) }
    // Parsed again only when defaultXmx changes.
    val normalizedDefaultXmx = remember(defaultXmx) {
        normalizeXmx(defaultXmx)
    }

    val xmxStr = normalizedXmx?.toString() ?: ""
    // Places the caret after the last digit.
    val textFieldValue = TextFieldValue(xmxStr, selection = TextRange(xmxStr.length))
    val inputValueState = mutableStateOf(textFieldValue)
    val input = derivedStateOf(structuralEqualityPolicy()) { inputValueState.value.text }
    val isInvalidXmxState = derivedStateOf(structuralEqualityPolicy()) {
        // Empty input counts as valid. It raises neither error, and nothing is sent for it.
        input.value.isNotEmpty() && input.value.toLongOrNull() == null
    }
    val isOutOfRangeXmxState = derivedStateOf(structuralEqualityPolicy()) {
        // Only a parseable number below the default is out of range. Empty or non-numeric text is
        // never out of range.
        input.value.toLongOrNull()?.let { it < normalizedDefaultXmx } ?: false
    }
    val isValidXmxState = derivedStateOf(structuralEqualityPolicy()) {
        !isInvalidXmxState.value && !isOutOfRangeXmxState.value
    }

    Field(
        assistiveContent = {
            when {
                // Order matters: the parse error takes precedence, so the minimum message only
                // shows for real numbers.
                isInvalidXmxState.value -> Message(i18n.tr("Please enter a valid number"), errorType = true)
                isOutOfRangeXmxState.value -> Message(
                    "${i18n.tr("IDE requires at least")}: ${i18n.tr("$normalizedDefaultXmx MiB")}",
                    errorType = true
                )
                isValidXmxState.value -> Message(i18n.tr("IDE restart is required for changes to take effect"))
            }
        }
    ) {
        Label(i18n.tr("Max heap size (MiB)"))

        val focusRequester = remember { FocusRequester() }

        TextInput(
            modifier = Modifier.focusRequester(focusRequester)
                .onFocusChanged { state ->
                    if (state.hasFocus) {
                        // Selects the whole value on focus so that typing replaces it.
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
                    return@TextInput
                }
                if (normalizedXmx != onChangeXmx && onChangeXmx >= normalizedDefaultXmx) {
                    onChange(onChangeXmx.toString())
                }
            },
            state = if (isValidXmxState.value) {
                TextInputState.DEFAULT
            } else {
                TextInputState.ERROR
            },
        )
    }
}
