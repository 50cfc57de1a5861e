/*
 * Draws decorative SVG layers behind two subscription views. Each public composable stacks several
 * images through PositionedImage, which pins an image to a corner of the whole available area.
 * Offsets then push the image partly past the edges. Images paint in call order, so later calls
 * draw over earlier ones. The calls emit sibling nodes into the caller's layout, so they overlap
 * only when that parent stacks its children, as a Box does.
 */
package com.jetbrains.toolbox.ui.views.tools.available.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

// Places the image at the given corner of the available area, allowing it to overflow its bounds.
@Composable
private fun PositionedImage(painter: Painter, alignment: Alignment, modifier: Modifier = Modifier) {
    // fillMaxSize claims the parent's full area, and unbounded wrapContentSize lets the image keep
    // its fixed size even when that exceeds the parent, placing it at the requested corner instead
    // of shrinking it to fit.
    Box(modifier = Modifier.fillMaxSize().wrapContentSize(alignment, unbounded = true)) {
        Image(
            painter = painter,
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Fit,
        )
    }
}

@Composable
fun DulBackground() {
    // Anchored top-end, a positive x offset of 101 moves the image 101dp beyond the end edge, and
    // a y of -129 lifts it 129dp above the top, so those parts lie outside the area.
    PositionedImage(
        painter = painterResource("subscriptions/dul/DUL.svg"),
        alignment = Alignment.TopEnd,
        modifier = Modifier.offset(x = 101.dp, y = (-129).dp).size(879.dp, 923.dp),
    )
    PositionedImage(
        painter = painterResource("subscriptions/dul/TopRight.svg"),
        alignment = Alignment.TopEnd,
        modifier = Modifier.offset(x = 176.dp, y = (-124).dp).size(605.dp, 286.dp),
    )
    PositionedImage(
        painter = painterResource("subscriptions/dul/BottomLeftLarge.svg"),
        alignment = Alignment.BottomStart,
        modifier = Modifier.offset(x = (-220).dp, y = 42.dp).size(761.dp, 529.dp),
    )
    // The small shape is drawn after the large one at the same corner, so it paints over it.
    PositionedImage(
        painter = painterResource("subscriptions/dul/BottomLeftSmall.svg"),
        alignment = Alignment.BottomStart,
        modifier = Modifier.offset(x = (-100).dp, y = (-60).dp).size(284.dp, 257.dp),
    )
}

@Composable
fun AppBackground() {
    PositionedImage(
        painter = painterResource("subscriptions/app/APP-top.svg"),
        alignment = Alignment.TopStart,
        modifier = Modifier.offset(x = (-277).dp, y = (-87).dp).size(681.dp, 403.dp),
    )
    // A positive y of 146 from the bottom-end anchor pushes this image 146dp below the bottom
    // edge.
    PositionedImage(
        painter = painterResource("subscriptions/app/APP-bottom.svg"),
        alignment = Alignment.BottomEnd,
        modifier = Modifier.offset(x = 176.dp, y = 146.dp).size(863.dp, 403.dp),
    )
    PositionedImage(
        painter = painterResource("subscriptions/app/TopRight.svg"),
        alignment = Alignment.TopEnd,
        modifier = Modifier.offset(x = 10.dp, y = (-124).dp).size(605.dp, 286.dp),
    )
    PositionedImage(
        painter = painterResource("subscriptions/app/BottomLeft.svg"),
        alignment = Alignment.BottomStart,
        modifier = Modifier.offset(x = (-193).dp, y = (-27).dp).size(405.dp, 425.dp),
    )
    // Despite the asset's name, the image is anchored top-end, and y=173 moves it down from the
    // top edge rather than centring it.
    PositionedImage(
        painter = painterResource("subscriptions/app/CenterRight.svg"),
        alignment = Alignment.TopEnd,
        modifier = Modifier.offset(x = 138.dp, y = 173.dp).size(274.dp, 288.dp),
    )
}
