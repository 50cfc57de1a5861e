/*
 * Renders a multi-line text input inside a bordered, fixed-height, vertically scrolling box, with
 * an optional label above it and a placeholder shown while the text is empty. The caller owns the
 * TextFieldValue and receives every edit through onValueChange. Colors come from Material text
 * field defaults seeded with palette colors, and the text, label and placeholder colors are
 * animated when they change. One interaction source is shared so that the border, cursor and label
 * react to the same focus state. One scroll state is shared between the field and its scrollbar.
 */
package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.rememberTextFieldVerticalScrollState
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.unit

import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.layout.VerticalScrollable
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * These insets sit inside the border around the text. The vertical one is also added twice into
 * the container height, so changing it resizes the box.
 */
private val TextAreaHorizontalPadding = 1.unit
private val TextAreaVerticalPadding = 0.75.unit
private val TextAreaCornerRadius = 1.unit

@Composable
fun TextArea(
    state: TextFieldValue,
    modifier: Modifier = Modifier,
    inputModifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    placeholder: String? = null,
    isError: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    lines: Int = 5,
    onValueChange: (TextFieldValue) -> Unit,
) {
    // Remembered so the same source survives recomposition. The text field reports focus into it,
    // and the label and indicator colors read from it.
    val interactionSource = remember { MutableInteractionSource() }
    val colors = TextFieldDefaults.textFieldColors(
        textColor = CrystalPalette.General.primaryText.current,
        placeholderColor = CrystalPalette.General.tertiaryText.current,
        unfocusedIndicatorColor = CrystalPalette.General.primaryBorder.current
    )

    // Each color is recomputed from enabled, isError and focus, then animated with fastTween, so
    // toggling enabled or focus fades the color instead of snapping it.
    val textColor by animateColorAsState(colors.textColor(enabled).value, fastTween())
    val labelColor by animateColorAsState(colors.labelColor(enabled, isError, interactionSource).value, fastTween())
    val placeholderColor by animateColorAsState(colors.placeholderColor(enabled).value, fastTween())

    // Kept as a State and not animated. Its value drives both the border and the cursor brush, so
    // the two always match.
    val indicatorColor = colors.indicatorColor(enabled, isError, interactionSource)
    // Height comes from the style's line height, not its font size. For example, a 20 sp line
    // height at density 1 and font scale 1 with 5 lines gives 100 dp, and padding then brings it
    // to 100 dp plus twice 0.75 unit.
    val heightInDp = with(LocalDensity.current) { textStyle.lineHeight.toDp() * lines }
    // Text lines plus vertical padding above and below
    val scrollableContainerHeight = heightInDp + TextAreaVerticalPadding * 2

    // Passed both to the scrollbar adapter and to the text field, so dragging the scrollbar and
    // scrolling inside the field move the same offset.
    val scrollState = rememberTextFieldVerticalScrollState()
    val scrollbarAdapter = rememberScrollbarAdapter(scrollState)

    VerticalZebra(
        spacing = 0.5.unit,
        modifier = modifier
    ) {
        // When label is null, no label text is emitted at all.
        label?.let {
            Text(
                text = it,
                color = labelColor,
                softWrap = false,
                style = textStyle,
            )
        }

        // The border and fixed height belong to this container rather than to the field, so the
        // frame stays in place while the text scrolls inside it.
        VerticalScrollable(
            scrollbarAdapter = scrollbarAdapter,
            modifier = Modifier.border(1.dp, indicatorColor.value, RoundedCornerShape(TextAreaCornerRadius))
                .height(scrollableContainerHeight)
                .fillMaxWidth(),
            scrollbarPadding = PaddingValues(
                horizontal = 0.25.unit,
                vertical = 1.unit
            ),
            minScrollbarAlpha = 0.4f,
        ) {
            // fillMaxSize stretches the field over the whole fixed-height box. inputModifier comes
            // first in the chain, so the caller's modifiers are applied before the hover icon and
            // sizing.
            BasicTextField(
                value = state,
                onValueChange = onValueChange,
                modifier = inputModifier
                    .pointerHoverIcon(PointerIcon.Text)
                    .fillMaxSize(),
                enabled = enabled,
                readOnly = readOnly,
                textStyle = textStyle.copy(color = textColor),
                keyboardOptions =
                KeyboardOptions(
                    capitalization = keyboardOptions.capitalization,
                    keyboardType = keyboardOptions.keyboardType,
                    imeAction = ImeAction.None
                ), // Don't allow IME action for TextArea
                interactionSource = interactionSource,
                cursorBrush = SolidColor(indicatorColor.value),
                decorationBox = { innerTextField ->
                    Box(
                        Modifier.padding(
                            horizontal = TextAreaHorizontalPadding,
                            vertical = TextAreaVerticalPadding
                        ),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The placeholder appears only when the text is empty and a non-empty
                        // placeholder was given. Typing a single character hides it.
                        if (state.text.isEmpty() && !placeholder.isNullOrEmpty()) {
                            Text(
                                text = placeholder,
                                color = placeholderColor,
                                style = textStyle,
                            )
                        }

                        // The decoration box must call this exactly once. It comes after the
                        // placeholder, so both start at the top-left of the padded area and the
                        // field draws over it.
                        innerTextField()
                    }
                },
                scrollState = scrollState
            )
        }
    }
}
