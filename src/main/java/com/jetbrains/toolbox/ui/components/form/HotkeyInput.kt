/*
 * A Compose form field that records a keyboard shortcut from key presses instead of typed text.
 * Each key-down is turned into a Hotkey, stored locally and reported through onValueChange. The
 * stored hotkey is shown as formatted text inside an Input. A footer Remove link clears it by
 * reporting null.
 */
package com.jetbrains.toolbox.ui.components.form

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.app.desktop.compose.input.toInputKey
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.HotkeySeparator
import com.jetbrains.toolbox.desktop.hotkeys.format
import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.ui.localI18n

import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.defaultTween

@Composable
fun HotkeyInput(
    value: Hotkey?,
    onValueChange: (Hotkey?) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    isErrorValue: Boolean = false,
) {
    val i18n = localI18n.current
    // Keyed on value, so a new value from the caller replaces the locally captured hotkey. Until
    // then, the local copy shows a pressed combination at once.
    var currentHotkey by remember(value) { mutableStateOf(value) }
    val clearAction: @Composable ColumnScope.() -> Unit = {
        FastFadeInOut(value != null) {
            Link(
                i18n.tr("Remove"),
                onClick = {
                    onValueChange(null)
                }
            )
        }
    }

    val field: @Composable RowScope.() -> Unit = {
        val text = Hotkey.format(currentHotkey, HotkeySeparator.Space)
        val selection = TextRange(text.length)
        val textFieldValue = TextFieldValue(text, selection)

        val modifierWithKey = modifier.onPreviewKeyEvent { keyEvent ->
            if (keyEvent.type == KeyEventType.KeyDown) {
                // Combinations that cannot form a Hotkey yield null and leave the current one
                // unchanged.
                val newHotkey = Hotkey.fromComposeKeyEvent(keyEvent)
                if (newHotkey != null) {
                    currentHotkey = newHotkey
                    onValueChange(newHotkey)
                }
            }
            // Every event is consumed, including key-up and rejected ones, so the inner text field
            // never edits its text. That is also why Input's onValueChange ignores its argument.
            true
        }

        Input(
            value = textFieldValue,
            onValueChange = { },
            modifier = modifierWithKey,
            enabled = enabled,
            readOnly = readOnly,
            label = label,
            isError = isErrorValue,
        )
    }

    Field(
        footer = clearAction,
        modifier = Modifier.animateContentSize(animationSpec = defaultTween()),
        field = field,
    )
}

fun Hotkey.Companion.fromComposeKeyEvent(keyEvent: KeyEvent): Hotkey? {
    val keys = ArrayList<InputKey>()

    // Modifiers are added in the fixed order Ctrl, Meta, Alt, Shift, and the main key goes last.
    // For example, Ctrl+Shift+K gives [Ctrl, Shift, K].
    if (keyEvent.isCtrlPressed) keys.add(InputKey.Ctrl)
    if (keyEvent.isMetaPressed) keys.add(InputKey.Meta)
    if (keyEvent.isAltPressed) keys.add(InputKey.Alt)
    if (keyEvent.isShiftPressed) keys.add(InputKey.Shift)

    keys.add(keyEvent.key.toInputKey())

    // Any exception from the Hotkey constructor is turned into null rather than passed on to the
    // key handler.
    return try {
        Hotkey(keys)
    } catch (e: Exception) {
        // keys that do not form a valid hotkey
        null
    }
}
