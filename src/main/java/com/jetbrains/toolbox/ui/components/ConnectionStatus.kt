/*
 * Defines a set of connection statuses and draws one as a small rounded pill holding an icon and a
 * label. Each status object takes its colors from the environment-state palette, and pairs them
 * with a localizable label, an icon kind and an active flag. The status-based composable resolves
 * the theme colors and localizes the label for the current composition. It then hands off to the
 * color-based overload, which animates colors and padding, draws the icon through a
 * caller-supplied lambda and shows the label through ConnectionStatusText. When the active flag is
 * true the label fades out and the pill's padding narrows.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateIcons
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.EnvironmentStateColorPaletteImpl
import com.jetbrains.toolbox.ui.toThemeColor
import org.jetbrains.crystal.theme.ThemeColor
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import kotlinx.coroutines.delay
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.theme.body3

/**
 * Value bundle for one status: theme colors, label, icon kind and the flag that hides the label.
 * The class is open, so callers can build statuses beyond the objects below.
 */
open class ConnectionStatus(
    val color: ThemeColor,
    val background: ThemeColor,
    val text: LocalizableString,
    val icon: EnvironmentStateIcons,
    val isActive: Boolean
) {
    data object Created : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Created).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Created).backgroundColor),
        trl("Created"),
        EnvironmentStateIcons.Connecting,
        false
    )

    data object Initializing : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Initializing).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Initializing).backgroundColor),
        trl("Initializing"),
        EnvironmentStateIcons.Connecting,
        false
    )

    data object Activating : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Activating).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Activating).backgroundColor),
        trl("Activating"),
        EnvironmentStateIcons.Connecting,
        false
    )

    /**
     * Uses the Active icon but leaves isActive false, so unlike Connected its label stays visible.
     */
    data object Active : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Active).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Active).backgroundColor),
        trl("Active"),
        EnvironmentStateIcons.Active,
        false
    )

    data object Unhealthy : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Unhealthy).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Unhealthy).backgroundColor),
        trl("Unhealthy"),
        EnvironmentStateIcons.Error,
        false
    )

    data object Inactive : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).backgroundColor),
        trl("Inactive"),
        EnvironmentStateIcons.Connecting,
        false
    )

    data object Deleting : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Deleting).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Deleting).backgroundColor),
        trl("Deleting"),
        EnvironmentStateIcons.Connecting,
        false
    )

    data object Restarting : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Restarting).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Restarting).backgroundColor),
        trl("Restarting"),
        EnvironmentStateIcons.Connecting,
        false
    )

    data object Deleted : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Deleted).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Deleted).backgroundColor),
        trl("Deleted"),
        EnvironmentStateIcons.Error,
        false
    )

    data object FailedToStart : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.FailedToStart).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.FailedToStart).backgroundColor),
        trl("Failed to start"),
        EnvironmentStateIcons.Error,
        false
    )

    /**
     * Uses the Error palette with the Active icon, so it reads as reachable but marked in error
     * colors.
     */
    data object NoAgent : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).backgroundColor),
        trl("No agent"),
        EnvironmentStateIcons.Active,
        false
    )

    data object Error : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).backgroundColor),
        trl("Error"),
        EnvironmentStateIcons.Error,
        false
    )

    data object Failed : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Failed).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Failed).backgroundColor),
        trl("Failed"),
        EnvironmentStateIcons.Error,
        false
    )

    /**
     * Shares the Inactive palette and label styling with Inactive and Disconnected, and only its
     * text and spinner set it apart.
     */
    data object PreparingTool : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).backgroundColor),
        trl("Preparing tool"),
        EnvironmentStateIcons.Connecting,
        false
    )

    data object Unreachable : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Error).backgroundColor),
        trl("Unreachable"),
        EnvironmentStateIcons.Error,
        false
    )

    data object Hibernated : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Hibernated).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Hibernated).backgroundColor),
        trl("Hibernated"),
        EnvironmentStateIcons.Hibernated,
        false
    )

    data object Hibernating : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Hibernating).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Hibernating).backgroundColor),
        trl("Hibernating"),
        EnvironmentStateIcons.Connecting,
        false
    )

    /**
     * Takes the Initializing palette rather than a palette of its own.
     */
    data object Connecting : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Initializing).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Initializing).backgroundColor),
        trl("Connecting"),
        EnvironmentStateIcons.Connecting,
        false
    )

    /**
     * Only this object sets isActive to true, which collapses the label and leaves just the icon
     * on an Active-colored pill.
     */
    data object Connected : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Active).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Active).backgroundColor),
        trl("Connected"),
        EnvironmentStateIcons.Active,
        true
    )

    /**
     * Uses the Offline icon, whereas Inactive, which has the same palette, shows a spinner.
     */
    data object Disconnected : ConnectionStatus(
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).foregroundColor),
        toThemeColor(EnvironmentStateColorPaletteImpl.getColor(StandardRemoteEnvironmentState.Inactive).backgroundColor),
        trl("Disconnected"),
        EnvironmentStateIcons.Offline,
        false
    )
}

/**
 * Entry point for a predefined or custom status object, turning its theme values into concrete
 * colors and text for this composition.
 */
@Composable
fun ConnectionStatus(
    status: ConnectionStatus,
    modifier: Modifier = Modifier,
) {
    // The label is read through the composition-local i18n object, so the text matches the
    // localization in scope where the pill is drawn.
    val i18n = LocalI18n.current
    ConnectionStatus(
        color = status.color.current,
        background = status.background.current,
        text = status.text.localize(i18n),
        icon = { size, color ->
            ConnectionStatusIcon(status.icon, size, color)
        },
        isActive = status.isActive,
        modifier = modifier,
    )
}

/**
 * Lower-level overload that takes already-resolved colors and text, so a caller can draw a pill
 * that doesn't come from a ConnectionStatus object.
 */
@Composable
fun ConnectionStatus(
    color: Color,
    background: Color,
    text: String,
    icon: @Composable (Dp, Color) -> Unit,
    isActive: Boolean,
    modifier: Modifier = Modifier,
) {
    // Both colors animate toward their targets, so a status change cross-fades instead of
    // snapping; the animated value, not the raw parameter, is used below.
    val finalContentColor by animateColorAsState(color, defaultTween())

    val finalBackgroundColor by animateColorAsState(background, defaultTween())

    // The horizontal padding shrinks from 0.75 to 0.5 units when active, because the pill then
    // holds only the icon; it animates with the same tween as the colors.
    val finalHorizontalPadding by animateDpAsState(
        if (isActive) getUnit(.5) else getUnit(.75),
        defaultTween(),
    )

    // Sets content color and body3 as the text style for everything inside, and the icon size
    // below is read from that style.
    WithContentColor(
        finalContentColor,
        LocalTextStyle provides MaterialTheme.typography.body3,
    ) {
        // The background comes before the padding in the chain, so the filled shape also covers
        // the padded area. An 11 dp corner radius on an 18 dp-high row gives pill-shaped ends. The
        // row puts 3 dp between icon and label.
        SpacedRow(
            3.dp,
            modifier
                .background(finalBackgroundColor, RoundedCornerShape(11.dp))
                .padding(horizontal = finalHorizontalPadding)
                .height(18.dp),
            Alignment.CenterVertically,
        ) {
            // The icon is as large as the font size number, taken as dp, so a 12 sp body3 style
            // gives a 12 dp icon.
            val iconSize = LocalTextStyle.current.fontSize.value.dp
            // The animated content color is passed on, so the icon tint fades in step with the
            // text and background.
            icon(iconSize, finalContentColor)
            ConnectionStatusText(text, isActive)
        }
    }
}

/**
 * Maps an icon kind to a tinted image, a spinner or nothing, all at the size the row works out.
 */
@Composable
private fun ConnectionStatusIcon(
    icon: EnvironmentStateIcons,
    size: Dp,
    contentColor: Color,
) {
    // The spinner is drawn 1 dp smaller than the static icons, since its stroke otherwise looks
    // larger. For a 12 dp size it is 11 dp with a 1 dp stroke.
    val connectingIndicatorSize = size - 1.dp
    when (icon) {
        EnvironmentStateIcons.Active -> {
            Icon(GenericImageKeys.connectionActive, tint = contentColor, size = size)
        }

        EnvironmentStateIcons.Hibernated -> {
            Icon(GenericImageKeys.connectionHibernated, tint = contentColor, size = size)
        }

        EnvironmentStateIcons.Error -> {
            Icon(GenericImageKeys.error, tint = contentColor, size = size)
        }

        // Every status that uses this kind shows an indeterminate spinner tinted with the current
        // content color.
        EnvironmentStateIcons.Connecting -> {
            CircularProgressIndicator(
                modifier = Modifier.size(connectingIndicatorSize),
                color = contentColor,
                strokeWidth = 1.dp,
            )
        }

        EnvironmentStateIcons.Offline -> {
            Icon(GenericImageKeys.offline, tint = contentColor, size = size)
        }

        // Draws nothing, but the row still places the label after the icon slot.
        EnvironmentStateIcons.NoIcon -> {
            /** no-op */
        }
    }
}

/**
 * Shows the label, hiding it with a fade and horizontal shrink when shouldHide is true (the caller
 * passes isActive). The shown text can lag behind the text parameter.
 */
@Composable
private fun ConnectionStatusText(text: String, shouldHide: Boolean) {
    // Holds the text actually on screen, apart from the parameter. remember has no key, so only
    // the first value comes from here and later changes go through the effect below.
    var currentText by remember { mutableStateOf(text) }

    // Enter and exit pair a fade with a horizontal expand or shrink, so the pill's width changes
    // smoothly as the label appears or disappears.
    FadeInOut(
        visible = shouldHide.not(),
        enter = fadeIn(animationSpec = defaultTween()) + expandHorizontally(animationSpec = defaultTween()),
        exit = fadeOut(animationSpec = defaultTween()) + shrinkHorizontally(animationSpec = defaultTween()),
        content = { Text(currentText) },
    )

    // Restarts whenever the text changes and cancels any pending delayed update. Only the latest
    // text is applied.
    LaunchedEffect(text) {
        // Delay the text update while the label is hidden
        if (shouldHide) {
            // While the label is hidden, the old text stays for 250 ms before the new one is
            // applied. For example, when Connecting becomes Connected, the label starts to fade
            // out and "Connecting" is kept for that time rather than switching right away. While
            // the label is visible, the update happens at once.
            delay(250)
        }

        // Setting this state recomposes the Text inside FadeInOut with the new label.
        currentText = text
    }
}
