/*
 * Draws a tool icon that is greyed out when disabled, plus an overload that cuts a round notch out
 * of the bottom-end corner and places a status composable there. The badge overload builds one
 * CutOutCornerShape, clips the plain icon with it, then overlays the status aligned to that
 * shape's corner. The three wrapper functions choose a coloured dot as the status.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset

import com.jetbrains.toolbox.ui.components.ImageFromData
import com.jetbrains.toolbox.ui.components.blackAndWhite

import org.jetbrains.crystal.decorations.CutOutCornerShape
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.platform.image.internal.ImageData

/**
 * Disabled icons get a black-and-white colour filter; enabled icons get no filter.
 */
@Composable
fun ToolIcon(icon: ImageData?, modifier: Modifier = Modifier, size: Dp = 6.unit, enabled: Boolean = true) {
    ImageFromData(icon, modifier = modifier.size(size), null, colorFilter = if (enabled) null else ColorFilter.blackAndWhite())
}

@Composable
fun ToolIcon(
    icon: ImageData?,
    modifier: Modifier = Modifier,
    size: Dp = 6.unit,
    statusSize: Dp = size / 4,
    enabled: Boolean = true,
    status: @Composable (Dp) -> Unit
) {
    // With statusSize 8dp, radius is 4dp and cutoutRadius is 6dp, so a 2dp gap surrounds the dot.
    val radius = statusSize / 2
    // the cut-out is 1.5 times the status badge, leaving a gap around it
    val cutoutRadius = statusSize * 1.5f / 2
    // The negative offset moves the notch inward by half the badge, so the notch centre matches
    // the dot centre.
    val offset = DpOffset(-radius, -radius)
    val shape = CutOutCornerShape.BottomEnd(cutoutRadius, offset)
    Box(modifier = Modifier) {
        // The caller's modifier is chained after the clip, so it applies inside the notched shape
        // rather than to the outer Box.
        ToolIcon(
            icon,
            Modifier
                .background(Color.Unspecified, shape)
                .clip(shape)
                .then(modifier),
            size,
            enabled = enabled
        )
        // The status sits in a sibling Box outside the clip, so the notch does not cut off the
        // dot.
        Box(modifier = Modifier.align(shape.corner)) {
            status(statusSize)
        }
    }
}

@Composable
fun ToolIconActive(icon: ImageData?, modifier: Modifier = Modifier, size: Dp = 6.unit, enabled: Boolean = true) {
    // The lambda receives statusSize, which defaults to a quarter of size.
    ToolIcon(icon, modifier, size, enabled = enabled) {
        ActiveToolBadge(size = it)
    }
}

@Composable
fun ToolIconError(icon: ImageData?, modifier: Modifier = Modifier, size: Dp = 6.unit, enabled: Boolean = true) {
    ToolIcon(icon, modifier, size, enabled = enabled) {
        ErrorToolBadge(size = it)
    }
}

@Composable
fun ToolIconProgress(icon: ImageData?, modifier: Modifier = Modifier, size: Dp = 6.unit, enabled: Boolean = true) {
    ToolIcon(icon, modifier, size, enabled = enabled) {
        ProgressToolBadge(size = it)
    }
}

/** The status dot of a running tool: green. */
@Composable
private fun ActiveToolBadge(size: Dp) = StatusDot(size, org.jetbrains.crystal.theme.CrystalPalette.Statuses.green.current)

/** The status dot of a tool in error: red. */
@Composable
private fun ErrorToolBadge(size: Dp) = StatusDot(size, org.jetbrains.crystal.theme.CrystalPalette.Statuses.red.current)

/** The status dot of a tool with an operation in progress: the accent blue. */
@Composable
private fun ProgressToolBadge(size: Dp) = StatusDot(size, org.jetbrains.crystal.theme.CrystalPalette.Blues.primaryAccent.current)

/**
 * A filled circle of the given colour and diameter.
 */
@Composable
private fun StatusDot(size: Dp, color: Color) {
    Box(Modifier.size(size).background(color, androidx.compose.foundation.shape.CircleShape))
}
