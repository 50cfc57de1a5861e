/*
 * Renders a string through Material Text with the palette's secondary text color as the default,
 * passing the layout options through unchanged.
 */
package org.jetbrains.crystal

import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun SecondaryText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = CrystalPalette.General.secondaryText.current,
    style: TextStyle = LocalTextStyle.current,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null
) {
    // Only text, modifier and color go by position; the rest are named, so Text's other parameters
    // keep their own defaults, and maxLines of Int.MAX_VALUE means no line limit.
    Text(
        text,
        modifier,
        color,
        textAlign = textAlign,
        overflow = overflow,
        maxLines = maxLines,
        onTextLayout = onTextLayout,
        style = style
    )
}
