/*
 * Draws a square avatar as a box filled with a diagonal two-color gradient, with the text from
 * Avatars.initials centered on it. The colors come from AvatarPalette.gradient for the seed. A
 * disabled avatar uses the primary background for both gradient ends and a border-colored text.
 * The font size is derived from the avatar size and shrinks after any layout pass whose text
 * overflows the width.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.decorations.roundShape
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.monospaceFontFamily

val defaultAvatarSize: Dp = 6.unit

@Composable
fun Avatar(
    name: String,
    modifier: Modifier = Modifier,
    seed: String? = name,
    fontFamily: FontFamily? = monospaceFontFamily,
    customTextColor: Color? = null,
    size: Dp = defaultAvatarSize,
    shape: Shape = roundShape,
    disabled: Boolean = false,
) {
    // When disabled, both gradient ends are the same color, so the fill is flat.
    val (from, to) = if (disabled)
        CrystalPalette.General.primaryBackground to CrystalPalette.General.primaryBackground else
        AvatarPalette.gradient(seed)

    val initials = Avatars.initials(name)

    val textColor = customTextColor ?: if (disabled)
        CrystalPalette.General.primaryBorder.current else
    CrystalPalette.Grays.white100

    // Compose replaces infinite offsets with the drawn area's size, so the gradient runs from the
    // bottom-left corner to the top-right corner.
    val linearGradient = Brush.linearGradient(
        colors = listOf(from.current, to.current),
        start = Offset(0f, Float.POSITIVE_INFINITY),
        end = Offset(Float.POSITIVE_INFINITY, 0f)
    )

    // Keyed on size, so a shrunk value resets whenever the size changes; for example, 48 dp starts
    // at about 27.4 sp.
    val textSize = remember(size) { mutableStateOf((size.value / 1.75f).sp) }

    val textStyle = TextStyle(
        color = textColor,
        fontSize = textSize.value,
        fontWeight = FontWeight.Normal,
        fontFamily = fontFamily,
        letterSpacing = (-0.14).sp,
        lineHeight = textSize.value
    )

    Box(
        modifier
            .background(linearGradient, shape = shape)
            .requiredSize(size), contentAlignment = Alignment.Center
    ) {
        // No wrapping and one line make an overflow show up as width; each overflow scales the
        // size by 0.9 and triggers a new layout (27.4, 24.7, 22.2 sp) until the text fits.
        Text(
            text = initials,
            style = textStyle,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
            onTextLayout = { layoutResult ->
                // Shrink the text until the initials fit the avatar width
                if (layoutResult.didOverflowWidth)
                    textSize.value *= 0.9
            },
        )
    }
}
