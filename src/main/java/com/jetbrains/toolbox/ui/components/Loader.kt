/*
 * Draws small circular progress spinners for Compose screens and a tooltip that reports percent
 * complete. GatewayAwareLoader picks colour and stroke from LocalGatewayIntegration and hands off
 * to Loader, which lays out a Row holding the private ProgressIndicator and, if given, a gap and
 * the caller's content. ProgressIndicator stacks a faint full ring under either a spinning or a
 * partial arc.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.LocalI18n

import com.jetbrains.toolbox.i18n.gettext.trn

import org.jetbrains.crystal.TooltipArea
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.getDefaultTooltipPlacement

/**
 * The default size reuses the current font size's number as dp plus one, so 13sp text gives a 14dp
 * spinner.
 */
@Composable
fun GatewayAwareLoader(
    modifier: Modifier = Modifier,
    progress: Float? = null,
    size: Dp = LocalTextStyle.current.fontSize.value.dp + 1.dp,
    content: (@Composable RowScope.() -> Unit)? = null,
) {
    // With gateway integration on, the spinner uses the onBackground colour and a fixed 1dp
    // stroke; otherwise Loader's defaults apply (primary colour, 0.2.unit stroke).
    if (LocalGatewayIntegration.current) {
        Loader(
            modifier = modifier,
            progress = progress,
            size = size,
            color = MaterialTheme.colors.onBackground,
            strokeWidth = 1.dp,
            content = content
        )
    } else {
        Loader(modifier, progress, size = size, content = content)
    }
}

@Composable
fun Loader(
    modifier: Modifier = Modifier,
    progress: Float? = null,
    verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
    color: Color = MaterialTheme.colors.primary,
    size: Dp = LocalTextStyle.current.fontSize.value.dp + 1.dp,
    strokeWidth: Dp = 0.2.unit,
    content: (@Composable RowScope.() -> Unit)? = null,
) {
    Row(
        modifier,
        verticalAlignment = verticalAlignment
    ) {
        ProgressIndicator(progress, color, size, strokeWidth)
        // The spacer is added only with content, so a bare spinner has no trailing gap.
        if (content != null) {
            Spacer(Modifier.width(0.75.unit))
            content()
        }
    }
}

@Composable
fun ProgressTooltip(
    progress: Float,
    tooltipPlacement: TooltipPlacement = getDefaultTooltipPlacement(),
    content: @Composable () -> Unit
) {
    val i18n = LocalI18n.current
    // Progress is read as a fraction and truncated, so 0.457 becomes 45.
    val progressInPercents = (progress * 100).toInt()
    // The count picks the singular or plural text, and the same number fills the placeholder.
    val progressStatus = i18n.trn("1% complete", "{0,number,integer}% complete", progressInPercents.toLong(), progressInPercents)
    TooltipArea(progressStatus, tooltipPlacement = tooltipPlacement, content = content)
}

@Composable
private fun ProgressIndicator(
    progress: Float?,
    color: Color,
    size: Dp,
    strokeWidth: Dp
) {
    // The track is the indicator colour at 24% opacity.
    val trackColor = color.copy(alpha = 0.24f)
    val strokeCap = StrokeCap.Round
    // Both indicators share requiredSize(size) and the TopStart anchor, so the arc lies exactly
    // over the track.
    Box(Modifier, contentAlignment = Alignment.TopStart) {
        // Full circle in a faint colour serves as the track behind the indicator
        CircularProgressIndicator(
            1f,
            modifier = Modifier.requiredSize(size),
            trackColor,
            strokeWidth = strokeWidth,
        )
        // Null progress draws an endless spinning arc; a value draws an arc of that fraction.
        if (progress == null) {
            CircularProgressIndicator(
                modifier = Modifier.requiredSize(size),
                color,
                strokeWidth = strokeWidth,
                strokeCap = strokeCap
            )
        } else {
            CircularProgressIndicator(
                progress,
                modifier = Modifier.requiredSize(size),
                color,
                strokeWidth = strokeWidth,
                strokeCap = strokeCap
            )
        }
    }
}
