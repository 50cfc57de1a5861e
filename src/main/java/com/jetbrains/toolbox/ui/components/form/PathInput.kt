/*
 * Renders an editable directory-path field that keeps a local draft apart from the committed
 * `path` passed in by the caller. Typing updates the draft, and its sanitized form drives both
 * validation and the check for whether the draft differs from `path`. While the draft matches, an
 * optional directory-picker link is shown; once it differs, Apply/Enter sends the sanitized draft
 * to `onValueChange` and Cancel/Escape restores `path`. A message returned by `validate` takes
 * precedence over the caller's `errorText`.
 */
package com.jetbrains.toolbox.ui.components.form

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeDialog
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.app.desktop.compose.LocalWindowDescriptor
import com.jetbrains.toolbox.desktop.chooseDirectory
import com.jetbrains.toolbox.ui.localI18n

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * `onValueChange` returns the text to show after applying, so the caller can normalize or
 * substitute the value; `validate` returns an error message, or null when the path is acceptable.
 */
@Composable
fun PathInput(
    path: String,
    onValueChange: (String) -> String,
    filePickerLabel: String?,
    inputModifier: Modifier = Modifier,
    paddings: PaddingValues = getDefaultFieldPaddings(),
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    applyText: String = localI18n.current.tr("Apply"),
    cancelText: String = localI18n.current.tr("Cancel"),
    placeholder: String? = null,
    description: String? = null,
    errorText: String? = null,
    trailingAction: (@Composable () -> Unit)? = null,
    validate: (suspend (path: String) -> String?)? = null
) {
    // Keyed on `path`, so a new committed value from the caller discards any draft; the cursor
    // starts at the end, e.g. "/a" gives selection 2.
    var pathState by remember(path) { mutableStateOf(TextFieldValue(path, TextRange(path.length))) }
    // Not keyed on `path`, so an error survives a new `path` until the validation effect runs
    // again.
    var lastValidationErrorState by remember { mutableStateOf<String?>(null) }
    val actualError = lastValidationErrorState ?: errorText
    val sanitizedPath = pathState.text.sanitizePath()
    // Compares the sanitized original with the sanitized edit, so " /tmp " edited to "/tmp/ " counts
    // as unchanged.
    val pathChanged = path.sanitizePath() != sanitizedPath

    // Replaces the text and moves the cursor to the end while keeping the rest of the field state.
    fun setNewPath(newPath: String) {
        pathState = pathState.copy(text = newPath, selection = TextRange(newPath.length))
    }

    // Keyed on the sanitized text, so edits that sanitize to the same string do not revalidate,
    // and a new key cancels a still-running check; with no `validate` the error is reset to null.
    LaunchedEffect(sanitizedPath) {
        lastValidationErrorState = validate?.invoke(sanitizedPath)
    }

    Field(
        paddings = paddings,
        trailingAction = trailingAction,
        actionSection = {
            FastFadeInOut(
                actualError != null,
                enter = fastVerticalExpandTransition,
                exit = fastVerticalShrinkTransition,
            ) {
                // The message is shown in the red status colour.
                actualError?.let { Text(it, color = CrystalPalette.Statuses.redText.current) }
            }
            description?.let { Text(it) }
            if (enabled) {
                // The picker and the Apply/Cancel buttons exist only when the field is enabled;
                // `readOnly` does not hide them.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .animateContentSize(animationSpec = fastTween()),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The picker link appears only when a label is given, and only while there is
                    // no unapplied edit.
                    filePickerLabel?.let { filePickerLabel ->
                        FastFadeInOut(!pathChanged) {
                            // The click handler reads the descriptor's window again instead of a captured one.
                            val windowDescriptor = LocalWindowDescriptor.current
                            // Falls back to handle 0 when the window is neither a Compose window
                            // nor a Compose dialog.
                            val window = when (val window = windowDescriptor.window) {
                                is ComposeWindow -> window.windowHandle
                                is ComposeDialog -> window.windowHandle
                                else -> 0L
                            }
                            // The chosen directory only replaces the draft, which makes
                            // `pathChanged` true, so the user must still apply it; a result equal
                            // to `path` leaves the draft untouched.
                            Link(
                                text = filePickerLabel,
                                onClick = {
                                    val newPath = chooseDirectory(windowDescriptor.window, window, path)
                                    if (newPath != path) setNewPath(newPath)
                                }
                            )
                        }
                    }
                    FastFadeInOut(pathChanged) {
                        Row(verticalAlignment = Alignment.Top) {
                            Button(
                                text = applyText,
                                primary = true,
                                onClick = {
                                    setNewPath(onValueChange(sanitizedPath))
                                }
                            )
                            HSpacer(1.unit)
                            // Cancel restores `path` exactly as given, without sanitizing it.
                            Button(
                                text = cancelText,
                                onClick = { setNewPath(path) }
                            )
                        }
                    }
                }
            }
        }
    ) {
        Input(
            value = pathState,
            modifier = inputModifier
                .fillMaxWidth()
                .onPreviewKeyEvent {
                    // With no unapplied edit, Enter and Escape are not consumed and reach other
                    // handlers.
                    if (!pathChanged) return@onPreviewKeyEvent false

                    // Enter applies the edited path, Escape restores the original one.
                    if (it.type == KeyEventType.KeyDown) {
                        // Compares native key codes rather than `Key` values.
                        when (it.key.nativeKeyCode) {
                            Key.Enter.nativeKeyCode -> {
                                // Same as the Apply button: the draft becomes whatever
                                // `onValueChange` returns.
                                val newPath = onValueChange(sanitizedPath)
                                setNewPath(newPath)
                                // Returning true consumes the key so the input does not also
                                // handle it.
                                true
                            }
                            Key.Escape.nativeKeyCode -> {
                                setNewPath(path)
                                true
                            }
                            else -> false
                        }
                    } else false
                },
            onInput = { pathState = it },
            enabled = enabled,
            readOnly = readOnly,
            label = label,
            placeholder = placeholder,
            isError = actualError != null,
        )

    }
}

/**
 * Trims all leading whitespace, but trailing only slashes, backslashes, newlines and spaces, so
 * tabs at the end stay. For example, "  /home/u/ \n" becomes "/home/u". A root such as "/" keeps
 * its slash.
 */
private fun String.sanitizePath(): String =
    trimStart().trimEnd('/', '\\', '\n', ' ').ifEmpty { trim().take(1) }
