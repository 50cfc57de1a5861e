/*
 * Renders text that offers a tooltip only while the text is visibly clipped. The base overload
 * reports, on each text layout, whether the layout overflowed, through a callback. The tooltip
 * overload keeps that flag in remembered state and hands its content to TooltipArea only while the
 * flag is true. The string overload wraps a plain string as that content. Data flows from the
 * layout result into state, and the state change recomposes the tooltip.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.theme.LocalTooltipStyle

@Composable
fun TextWithOverflow(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    maxLines: Int = 1,
    style: TextStyle = LocalTextStyle.current,
    onOverflow: (Boolean) -> Unit = {},
) {
    // Keying remember on onOverflow keeps the same lambda across recompositions; passing a
    // different callback builds a new one.
    val onTextLayout = remember(onOverflow) {
        { result: TextLayoutResult -> onOverflow(result.hasVisualOverflow) }
    }
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontWeight = fontWeight,
        overflow = overflow,
        maxLines = maxLines,
        onTextLayout = onTextLayout,
        style = style
    )
}

@Composable
fun TextWithOverflow(
    text: String,
    modifier: Modifier = Modifier,
    tooltipAnchorModifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    maxLines: Int = 1,
    style: TextStyle = LocalTextStyle.current,
    tooltipDelayMillis: Int = LocalTooltipStyle.current.delayMillis,
    tooltipPlacement: TooltipPlacement = LocalTooltipStyle.current.placement,
    tooltipContent: @Composable () -> Unit,
) {
    // Starts false, so there is no tooltip before the first layout reports overflow; a later
    // layout that fits sets it back to false.
    var textHasOverflow by remember { mutableStateOf(false) }

    // With maxLines 1, a string wider than its bounds lays out with hasVisualOverflow true, so the
    // tooltip content is passed; otherwise null is passed.
    TooltipArea(
        tooltip = if (textHasOverflow) tooltipContent else null,
        modifier = tooltipAnchorModifier,
        delayMillis = tooltipDelayMillis,
        tooltipPlacement = tooltipPlacement
    ) {
        // The trailing lambda is onOverflow, which writes each layout's result into
        // textHasOverflow and so recomposes the TooltipArea around it.
        TextWithOverflow(
            text, modifier, color, fontWeight, overflow, maxLines,
            style
        ) { textHasOverflow = it }
    }
}

@Composable
fun TextWithOverflow(
    text: String,
    tooltipText: String,
    modifier: Modifier = Modifier,
    tooltipAnchorModifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    overflow: TextOverflow = TextOverflow.Ellipsis,
    maxLines: Int = 1,
    style: TextStyle = LocalTextStyle.current,
    tooltipDelayMillis: Int = LocalTooltipStyle.current.delayMillis,
    tooltipPlacement: TooltipPlacement = LocalTooltipStyle.current.placement,
) {
    TextWithOverflow(
        text, modifier, tooltipAnchorModifier, color, fontWeight, overflow,
        maxLines, style, tooltipDelayMillis, tooltipPlacement
    ) {
        // Shows tooltipText as a Text with default parameters, independent of the main text's
        // style.
        Text(tooltipText)
    }
}
