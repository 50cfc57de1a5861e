/*
 * Island draws a full-width rounded panel behind its content, with optional padding, alignment and
 * border. Its fill comes from LocalIslandColor, a ThemeColor resolved through `.current`. Color
 * changes are animated rather than switched at once. An enclosing provider can replace the default
 * environment color, for example with NoEffectsIslandColor.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.gateway.unknownIslandDarkColor
import com.jetbrains.toolbox.gateway.unknownIslandLightColor
import com.jetbrains.toolbox.ui.asComposeColor
import org.jetbrains.crystal.islandShape
import org.jetbrains.crystal.theme.ThemeColor
import org.jetbrains.crystal.animations.defaultTween
import com.jetbrains.app.desktop.compose.unit

/**
 * One unit of padding on every side, used when the caller passes none.
 */
private val DefaultIslandPadding = PaddingValues(1.unit)
/**
 * Fixed white in the light theme and a near-black in the dark theme, in place of the environment
 * colors.
 */
val NoEffectsIslandColor = ThemeColor(
    light = Color.White,
    dark = Color(0xFF171A1C)
)
val LocalEnvironmentIslandColor = ThemeColor(
    light = unknownIslandLightColor.asComposeColor(),
    dark = unknownIslandDarkColor.asComposeColor()
)
/**
 * Islands that no provider encloses use the environment colors; compositionLocalOf recomposes only
 * the places that read it when a provided value changes.
 */
val LocalIslandColor = compositionLocalOf { LocalEnvironmentIslandColor }

@Composable
fun Island(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultIslandPadding,
    contentAlignment: Alignment  = Alignment.TopStart,
    shape: RoundedCornerShape = islandShape,
    borderColor: Color = Color.Unspecified,
    content: @Composable BoxScope.() -> Unit
) {
    val islandColor = LocalIslandColor.current
    // When the resolved color changes, the fill moves from the old color to the new one over
    // defaultTween; on first composition it starts at the target color.
    val animatedIslandColor by animateColorAsState(
        islandColor.current,
        defaultTween()
    )
    // Color.Unspecified is the sign for no border; either way, the caller's modifier stays first
    // in the chain.
    val environmentBorder = if (borderColor != Color.Unspecified) {
        modifier.border(1.dp, borderColor, shape)
    } else {
        modifier
    }

    // The background comes before the padding, so the fill also covers the padded area;
    // fillMaxWidth comes after it, so the box takes the full width left inside the padding.
    Box(
        modifier = environmentBorder
            .background(animatedIslandColor, shape)
            .padding(paddingValues)
            .fillMaxWidth(),
        contentAlignment = contentAlignment,
        content = content
    )
}
