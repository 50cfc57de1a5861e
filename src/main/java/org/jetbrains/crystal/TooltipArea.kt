/*
 * Wraps Compose Foundation's TooltipArea so that tooltips take their look, delay and placement
 * from LocalTooltipStyle. A text tooltip becomes a Text and goes to the tooltipContent overload.
 * That overload wraps its content in the RichTooltip surface and passes it on to the tooltip
 * overload. The tooltip overload sets full content alpha and calls the foundation TooltipArea.
 * When an overload's tooltip argument is null, it skips the tooltip and just lays out the anchor
 * in a Box.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.unit

import org.jetbrains.crystal.theme.LocalTooltipStyle
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Displays tooltip surface.
 */
@Composable
fun RichTooltip(
    textStyle: TextStyle = DefaultTooltipTextStyle,
    content: @Composable () -> Unit
) {
    // The tooltip style is read once here and supplies the colors, corner radius, size bounds and
    // padding of the surface.
    val style = LocalTooltipStyle.current
    WithContentColor(contentColor = style.contentColor, LocalTextStyle provides textStyle) {
        // The shadow, background and border all use this one shape, so all three follow the same
        // rounded corners.
        val shape = RoundedCornerShape(style.cornerRadius)
        Box(
            modifier = Modifier
                .shadow(0.5.unit, shape)
                .background(style.backgroundColor.current, shape)
                // Without a dedicated border color the border blends into the background
                .border(1.dp, style.borderColor?.current ?: style.backgroundColor.current, shape)
                .requiredSizeIn(minHeight = style.minHeight, maxWidth = style.maxWidth)
                .padding(style.paddingValues),
            contentAlignment = Alignment.Center
        ) {
            content()
        }
    }
}

@Composable
fun TooltipArea(
    tooltip: (@Composable () -> Unit)?,
    modifier: Modifier = Modifier,
    delayMillis: Int = LocalTooltipStyle.current.delayMillis,
    tooltipPlacement: TooltipPlacement = LocalTooltipStyle.current.placement,
    anchor: @Composable () -> Unit
) {
    // With no tooltip, the anchor still sits in a Box that carries the modifier. Layout then
    // matches the tooltip case, but there is no hover handling.
    if (tooltip == null) return Box(modifier, contentAlignment = Alignment.TopStart) { anchor() }

    // The tooltip lambda below reads this state. A recomposition with a new tooltip is then picked
    // up without building a new lambda.
    val currentTooltip by rememberUpdatedState(tooltip)

    // This call resolves to the foundation TooltipArea, whose content parameter takes the anchor.
    // The tooltip is wrapped so that it draws at ContentAlpha.high.
    TooltipArea(
        tooltip = {
            CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.high) {
                currentTooltip()
            }
        },
        delayMillis = delayMillis,
        tooltipPlacement = tooltipPlacement,
        modifier = modifier,
        content = anchor
    )
}

@Composable
fun TooltipArea(
    tooltipContent: (@Composable () -> Unit)?,
    modifier: Modifier = Modifier,
    delayMillis: Int = LocalTooltipStyle.current.delayMillis,
    tooltipPlacement: TooltipPlacement = LocalTooltipStyle.current.placement,
    textStyle: TextStyle = DefaultTooltipTextStyle,
    anchor: @Composable () -> Unit
) {
    if (tooltipContent == null) return Box(modifier, contentAlignment = Alignment.TopStart) { anchor() }

    val currentTooltipContent by rememberUpdatedState(tooltipContent)

    // The named arguments tooltip and anchor select the tooltip overload above, which adds full
    // content alpha before calling the foundation TooltipArea.
    TooltipArea(
        tooltip = {
            RichTooltip(textStyle) {
                currentTooltipContent()
            }
        },
        delayMillis = delayMillis,
        tooltipPlacement = tooltipPlacement,
        modifier = modifier,
        anchor = anchor
    )
}

@Composable
fun TooltipArea(
    text: String?,
    modifier: Modifier = Modifier,
    delayMillis: Int = LocalTooltipStyle.current.delayMillis,
    tooltipPlacement: TooltipPlacement = LocalTooltipStyle.current.placement,
    textStyle: TextStyle = DefaultTooltipTextStyle,
    content: @Composable () -> Unit
) {
    // Only null skips the tooltip. An empty string still gets a tooltip and a test tag.
    if (text == null) return Box(modifier, contentAlignment = Alignment.TopStart) { content() }

    TooltipArea(
        tooltipContent = { Text(text) },
        delayMillis = delayMillis,
        tooltipPlacement = tooltipPlacement,
        textStyle = textStyle,
        modifier = modifier.testTag(text), // Lets tests find the area by its tooltip text.
        anchor = content
    )
}

/**
 * The getter is composable and reads body1 from the current MaterialTheme on each use, so the
 * default follows the active theme. JvmName fixes the getter's name on the JVM.
 */
val DefaultTooltipTextStyle: TextStyle
    @Composable
    @JvmName("getDefaultTooltipTextStyle")
    get() = MaterialTheme.typography.body1
