package org.jetbrains.crystal.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.zIndex

import com.jetbrains.app.desktop.compose.getUnit

import org.jetbrains.crystal.theme.ThemeColor

/**
 * Default blinker width, used when no other width is specified.
 */
val DEFAULT_BLINKER_SIZE: Dp = getUnit(2.5)

/**
 * Blinker default colors.
 */
private val BlinkerColors = object {
    // Each entry keeps the same RGB as the matching Opaque entry with only the alpha at zero. The
    // gradient then fades through a single hue. Fading to Color.Transparent, which has black RGB,
    // would give a darker band partway across the blinker. Any change to the RGB here must be made
    // in Opaque too.
    val Transparent = ThemeColor(
        Color(0x00FEFCFC),
        Color(0x00201923),
    )

    // Full-alpha versions of the Transparent entries, in the same order. StartBlinker starts its
    // gradient with this color and EndBlinker ends with it, so the outer edge of both blinkers is
    // fully covered and the content shows through toward the inner side.
    val Opaque = ThemeColor(
        Color(0xFFFEFCFC),
        Color(0xFF201923),
    )
}

/**
 * Draws a blinker at the start edge of a box, fading from opaque to transparent into the content.
 * It's supposed to be used in a parent [Box] scope.
 *
 * @param width      blinker width
 * @param zIndex     blinker z-index
 */
@Composable
fun BoxScope.StartBlinker(width: Dp = DEFAULT_BLINKER_SIZE, zIndex: Float = 1f) =
    HorizontalBlinker(Alignment.CenterStart, BlinkerColors.Opaque.current, BlinkerColors.Transparent.current, width, zIndex)

/**
 * Draws a blinker at the end edge of a box, fading from transparent to opaque out of the content.
 * It's supposed to be used in a parent [Box] scope.
 *
 * @param width      blinker width
 * @param zIndex     blinker z-index
 */
@Composable
fun BoxScope.EndBlinker(width: Dp = DEFAULT_BLINKER_SIZE, zIndex: Float = 1f) =
    HorizontalBlinker(Alignment.CenterEnd, BlinkerColors.Transparent.current, BlinkerColors.Opaque.current, width, zIndex)

/**
 * Draws a horizontal gradient blinker at a box edge.
 * It's supposed to be used in a parent [Box] scope.
 *
 * @param alignment  blinker alignment
 * @param fromColor  begin gradient color
 * @param toColor    end gradient color
 * @param width      blinker width
 * @param zIndex     blinker z-index
 */
@Composable
fun BoxScope.HorizontalBlinker(
    alignment: Alignment,
    fromColor: Color,
    toColor: Color,
    width: Dp = DEFAULT_BLINKER_SIZE,
    zIndex: Float = 1f,
) = Blinker(alignment, Brush.horizontalGradient(listOf(fromColor, toColor)), width = width, zIndex = zIndex)

/**
 * Draws a blinker painted with the given brush at a box edge.
 * It's supposed to be used in a parent [Box] scope.
 *
 * @param alignment  blinker alignment
 * @param brush      paint brush to create the blinker with
 * @param height     blinker height; if not set – fills the box height
 * @param width      blinker width; if not set – fills the box width
 * @param zIndex     blinker z-index
 */
@Composable
fun BoxScope.Blinker(
    alignment: Alignment,
    brush: Brush,
    height: Dp = Dp.Unspecified,
    width: Dp = Dp.Unspecified,
    zIndex: Float = 1f,
) = Spacer(
    modifier = Modifier
        .align(alignment)
        .zIndex(zIndex)
        .background(brush = brush)
        .run { if (!height.value.isNaN()) height(height) else fillMaxHeight() }
        .run { if (!width.value.isNaN()) width(width) else fillMaxWidth() },
)

/**
 * Draws a blinker at the top edge of a box, fading from opaque to transparent into the content.
 * It's supposed to be used in a parent [Box] scope.
 *
 * @param height     blinker height
 * @param zIndex     blinker z-index
 */
@Composable
fun BoxScope.TopBlinker(height: Dp = DEFAULT_BLINKER_SIZE, zIndex: Float = 1f) =
    Blinker(Alignment.TopCenter, Brush.verticalGradient(listOf(BlinkerColors.Opaque.current, BlinkerColors.Transparent.current)), height = height, zIndex = zIndex)

/**
 * Draws a blinker at the bottom edge of a box, fading from transparent to opaque out of the content.
 * It's supposed to be used in a parent [Box] scope.
 *
 * @param height     blinker height
 * @param zIndex     blinker z-index
 */
@Composable
fun BoxScope.BottomBlinker(height: Dp = DEFAULT_BLINKER_SIZE, zIndex: Float = 1f) =
    Blinker(Alignment.BottomCenter, Brush.verticalGradient(listOf(BlinkerColors.Transparent.current, BlinkerColors.Opaque.current)), height = height, zIndex = zIndex)
