/*
 * Builds single-line text inputs in two layers. The outer Input keeps a local copy of the text. It
 * reports edits through onInput, either at once or after a cancellable coroutine delay. It reports
 * committed text through onChange when Enter with no modifier keys is pressed or when focus is
 * lost. It then passes its local state to the inner Input, which wraps BasicTextField with a drawn
 * underline, colors animated from CrystalPalette, a floating label, a placeholder and optional
 * trailing content. The inner field's height comes from the font size and a gap derived from it.
 */
package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateIntOffsetAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.getUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Default debounce delay for the outer Input. Zero means onInput fires synchronously on every edit
 * unless a provider or argument sets a delay.
 */
val LocalOnInputEventDelay = compositionLocalOf { 0L }

/**
 * Single-line text field.
 *
 * The difference from [TextField]:
 * - Debounced [onInput] event
 * - [onChange] event on Enter or focus loss
 * - Animated [label]
 * - Animated colors
 */
@Composable
fun Input(
    value: TextFieldValue,
    modifier: Modifier = Modifier,
    onInputEventDelay: Long = LocalOnInputEventDelay.current,
    onInput: ((TextFieldValue) -> Unit)? = null,
    onChange: ((TextFieldValue) -> Unit)? = null,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    placeholder: String? = null,
    isError: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    trailingContent: @Composable (() -> Unit)? = null,
): Unit = run {
    // A negative delay fails composition with IllegalArgumentException instead of being treated as
    // zero.
    require(onInputEventDelay >= 0L) { "inputEventDelay must be non-negative" }

    // Wrapped so the lambdas remembered below read the caller's latest value, not the one captured
    // at first composition.
    val currentValue = rememberUpdatedState(value)

    val currentOnInput = rememberUpdatedState(onInput)
    // Compares whole TextFieldValues, so a cursor or selection move alone also reaches onInput. It
    // is remembered once and reads the callback through currentOnInput, so a new lambda from the
    // caller takes effect without rebuilding it.
    val fireOnInputEvent = remember {
        { oldState: TextFieldValue, newState: TextFieldValue ->
            if (oldState != newState) {
                currentOnInput.value?.invoke(newState)
            }
            Unit
        }
    }

    val currentOnChange = rememberUpdatedState(onChange)
    // Compares only the text. A caller value "abc" against local "abc" with a moved cursor fires
    // no onChange.
    val fireOnChangeEvent = remember {
        { oldState: TextFieldValue, newState: TextFieldValue ->
            if (oldState.text != newState.text) {
                currentOnChange.value?.invoke(newState)
            }
            Unit
        }
    }

    val scope = rememberCoroutineScope()
    // Holds the pending debounced job. onValueChange replaces it and the Enter handler cancels it.
    val jobState = remember { mutableStateOf<Job?>(null) }
    // Keyed on the caller's text. A new text from the caller resets the local state to it, while a
    // caller change that only moves the selection keeps the local edits.
    val textFieldState = remember(value.text) { mutableStateOf(value) }
    // Focus events also arrive on gaining focus. The hasFocus check limits this to focus loss,
    // where local edits are compared with the caller's latest value.
    val onFocusChanged = remember(currentValue, textFieldState) {
        { focusState: FocusState ->
            if (!focusState.hasFocus) {
                fireOnChangeEvent(currentValue.value, textFieldState.value)
            }
            Unit
        }
    }
    val focusableModifier = modifier.onFocusChanged(onFocusChanged)
    // Enter counts only with no Alt, Ctrl, Meta or Shift held. Unlike the other handlers, this
    // lambda captures value directly and is rebuilt whenever value changes.
    val keyEvent = remember(value, textFieldState) {
        { keyEvent: KeyEvent ->
            val isEnter = keyEvent.key == Key.Enter &&
                !keyEvent.isAltPressed && !keyEvent.isCtrlPressed && !keyEvent.isMetaPressed && !keyEvent.isShiftPressed
            if (isEnter) {
                // onChange fires first, then the pending debounce is dropped and onInput fires at
                // once. The caller thus gets the final text without a late duplicate from the
                // cancelled job.
                fireOnChangeEvent(value, textFieldState.value)
                // "Enter" is pressed now! Debounced event should not fire.
                jobState.value?.cancel()
                fireOnInputEvent(value, textFieldState.value)
            }
            // Returning true consumes plain Enter. Modified Enter presses pass on to the text
            // field.
            isEnter
        }
    }
    val modifierWithKeyListener = focusableModifier.onKeyEvent(keyEvent)
    // Fires the input event at once or after the delay; a newer input cancels the pending one.
    val onValueChange = remember(onInputEventDelay, currentValue, scope, textFieldState) {
        { newState: TextFieldValue ->
            if (onInputEventDelay == 0L) {
                // With zero delay, onInput compares against the caller's value at the moment of
                // the edit.
                fireOnInputEvent(currentValue.value, newState)
            } else {
                // Each edit cancels the previous job. With a 300 ms delay, typing "a" then "b"
                // within 300 ms reports only "ab", 300 ms after the last key.
                jobState.value?.cancel()
                jobState.value = scope.launch {
                    delay(onInputEventDelay)
                    // The comparison runs when the delay ends. If the caller has already set value
                    // to newState by then, nothing fires.
                    fireOnInputEvent(currentValue.value, newState)
                }
            }
            // The local state is updated whether or not the caller updates value, so typing stays
            // visible while onInput is still pending.
            textFieldState.value = newState
        }
    }
    // The inner Input shows the local state rather than the caller's value.
    Input(
        value = textFieldState.value,
        modifier = modifierWithKeyListener,
        onValueChange = onValueChange,
        enabled = enabled,
        readOnly = readOnly,
        label = label,
        placeholder = placeholder,
        isError = isError,
        textStyle = textStyle,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        trailingContent = trailingContent,
    )
}

/**
 * Single-line text field.
 *
 * The difference from [TextField]:
 * - Underline indicator
 * - Animated [label]
 * - Animated colors
 */
@Composable
fun Input(
    value: TextFieldValue,
    modifier: Modifier = Modifier,
    onValueChange: (TextFieldValue) -> Unit,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    placeholder: String? = null,
    isError: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    trailingContent: @Composable (() -> Unit)? = null,
) {
    // Latest value, used to drop value changes that repeat it.
    val currentValue = rememberUpdatedState(value)

    // Vertical spacing unit taken from the font size, for example 12 / 2.4 = 5, later used as dp.
    val gap = textStyle.fontSize.value / 2.4f
    // Shared with BasicTextField so focus can be read here. The focused flag drives the stroke
    // width and the label position.
    val interactionSource = remember { MutableInteractionSource() }
    val focused = interactionSource.collectIsFocusedAsState().value

    // Used only to look up colors. The error flag is always passed as false, and the red status
    // color is substituted directly below.
    val colors = TextFieldDefaults.textFieldColors(
        textColor = CrystalPalette.General.primaryText.current,
        unfocusedIndicatorColor = CrystalPalette.General.primaryBorder.current,
        placeholderColor = CrystalPalette.General.tertiaryText.current,
    )
    // Every color target is animated with fastTween, so enabled, focus and error changes fade
    // rather than jump.
    val animatedTextColor = animateColorAsState(
        targetValue = colors.textColor(enabled).value,
        animationSpec = fastTween(),
    )
    val animatedLabelColor = animateColorAsState(
        targetValue = if (isError) {
            CrystalPalette.Statuses.redText.current
        } else {
            colors.labelColor(
                enabled = enabled,
                error = false,
                interactionSource = interactionSource,
            ).value
        },
        animationSpec = fastTween(),
    )
    val animatedPlaceholderColor = animateColorAsState(
        targetValue = colors.placeholderColor(enabled).value,
        animationSpec = fastTween(),
    )
    val animatedIndicatorColor = animateColorAsState(
        targetValue = if (isError) {
            CrystalPalette.Statuses.redText.current
        } else {
            colors.indicatorColor(
                enabled = enabled,
                isError = false,
                interactionSource = interactionSource,
            ).value
        },
        animationSpec = fastTween(),
    )

    // Underline width in dp: 2 when focused, otherwise 1.
    val indicatorStrokeWidth = (if (focused) 2f else 1f)
    val modifierWithIndicators = modifier
        .pointerHoverIcon(PointerIcon.Text)
        .padding(vertical = 2.dp)
        .drawBehind {
            // Converted to pixels and centred half a stroke below the content. For 2 dp at density
            // 2, the 4 px line fills the 2 dp bottom padding added above.
            val strokeWidth = indicatorStrokeWidth * density
            val y = size.height + strokeWidth / 2

            drawLine(
                animatedIndicatorColor.value,
                start = Offset(0f, y),
                end = Offset(size.width, y),
                strokeWidth = strokeWidth,
            )
        }
        .sizeIn(
            minWidth = TextFieldDefaults.MinWidth,
            minHeight = computeInputHeight(textStyle, label, gap),
        )
    // Passes the animated color into the text style, since BasicTextField takes its text color
    // from the style.
    val modifiedTextStyle = textStyle.copy(color = animatedTextColor.value)
    // The cursor shares the underline's color, so it also turns red on error.
    val cursorBrush = SolidColor(animatedIndicatorColor.value)
    // Drops callbacks that repeat the current value, so the outer layer does not start a debounce
    // for an unchanged state.
    val onInternalValueChange = remember(currentValue, onValueChange) {
        { newState: TextFieldValue ->
            if (currentValue.value != newState) {
                onValueChange(newState)
            }
        }
    }
    BasicTextField(
        value = value,
        onValueChange = onInternalValueChange,
        modifier = modifierWithIndicators,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = modifiedTextStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        visualTransformation = visualTransformation,
        interactionSource = interactionSource,
        cursorBrush = cursorBrush,
    ) { textField ->
        Row(
            modifier = Modifier.padding(bottom = gap.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            // fill = false lets this box shrink, so trailing content keeps its width on a narrow
            // row.
            Box(
                modifier = Modifier.weight(1f, fill = false),
                contentAlignment = Alignment.BottomStart,
            ) {
                if (label != null) {
                    // The label rises by fontSize + gap, for example 12 + 5 = 17 dp, when the
                    // field is focused, has text or shows a placeholder. This matches the extra
                    // label space in computeInputHeight and keeps the label clear of the
                    // placeholder.
                    val animatedLabelOffset = animateIntOffsetAsState(
                        targetValue = if (focused || currentValue.value.text.isNotEmpty() || !placeholder.isNullOrEmpty()) {
                            IntOffset(0, -(textStyle.fontSize.value + gap).toInt())
                        } else {
                            IntOffset.Zero
                        },
                        animationSpec = fastTween(),
                    )
                    Text(
                        text = label,
                        modifier = Modifier.offset(
                            x = animatedLabelOffset.value.x.dp,
                            y = animatedLabelOffset.value.y.dp,
                        ),
                        color = animatedLabelColor.value,
                        style = textStyle,
                    )
                }
                // The placeholder appears only while the text is empty, under the text field,
                // which is drawn last.
                if (currentValue.value.text.isEmpty() && !placeholder.isNullOrEmpty()) {
                    Text(
                        text = placeholder,
                        color = animatedPlaceholderColor.value,
                        style = textStyle,
                    )
                }
                // Zero-width text that reserves one line of the text style's height.
                Text(
                    text = " ",
                    modifier = Modifier.width(getUnit(0)),
                    style = textStyle,
                )
                // Composed last so the editable text and cursor sit above the label, placeholder
                // and spacer text in the Box.
                textField()
            }
            // Trailing content gets a quarter-unit spacer and is aligned to the bottom of the row.
            if (trailingContent != null) {
                Spacer(modifier = Modifier.width(getUnit(0.25)))
                trailingContent()
            }
        }
    }
}

/**
 * Height is the optional label line plus gap, then gap, the text line and the bottom gap. With
 * font 12 and gap 5 this gives 17 + 5 + 12 + 5 = 39 dp with a label and 22 dp without.
 */
private fun computeInputHeight(textStyle: TextStyle, label: String?, gap: Float) =
    (textStyle.fontSize.value.let {
        (if (label != null) it + gap else 0f) +
            gap +
            it +
            gap
    }).dp
