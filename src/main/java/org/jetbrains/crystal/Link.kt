/*
 * Draws a clickable text link whose color fades between a normal and a hover color and which
 * shifts down 1 dp while pressed. A single interaction source feeds hover, press and focus state
 * to the color and offset animations and to the clickable modifier, so all of them react to the
 * same pointer and keyboard events. The resolved color and alpha are passed down through
 * composition locals, and the leading icon, the text and ExternalLinkIcon read them to tint
 * themselves. A click runs the callback first and then opens the url, if one is given.
 */
package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys

import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LinkStyle
import org.jetbrains.crystal.theme.LocalLinkStyle

/**
 * external defaults to true only when url is non-null and non-empty, so a link with only onClick
 * shows no external marker unless asked.
 */
@Composable
fun Link(
    text: String,
    modifier: Modifier = Modifier,
    url: String? = null,
    enabled: Boolean = true,
    leadingIcon: ImageKey? = null,
    leadingIconSize: Dp = Dp.Unspecified,
    leadingIconSpacer: Dp = getUnit(1),
    leadingIconModifier: Modifier = Modifier,
    external: Boolean = url?.isNotEmpty() == true,
    style: LinkStyle = LocalLinkStyle.current,
    onClick: (() -> Unit)? = null,
) {
    val uriHandler = LocalUriHandler.current

    val color = style.color.current
    val hoverColor = style.hoverColor.current

    // remember keeps one source across recompositions; a fresh source each time would lose the
    // hover, press and focus state collected from it.
    val source = remember { MutableInteractionSource() }
    val isHovered by source.collectIsHoveredAsState()
    val isPressed by source.collectIsPressedAsState()
    val isFocused by source.collectIsFocusedAsState()

    // When enabled, any of hover, press or focus selects hoverColor. A disabled link ignores all
    // three and uses the palette's primary text color.
    val targetColor = if (enabled) {
        when {
            isHovered || isPressed || isFocused -> hoverColor
            else -> color
        }
    } else {
        CrystalPalette.General.primaryText.current
    }

    // Enabled links fade to the new color over 100 ms, while disabled links jump to it at once
    // with snap.
    val finalColor by animateColorAsState(targetColor, if (enabled) tween(100) else snap())
    // Disabled content is drawn at half alpha. Enabled content keeps the target color's own alpha,
    // so an opaque hover color gives alpha 1.
    val finalAlpha = if (enabled) targetColor.alpha else 0.5f

    // While pressed, the value animates to 1 and the Row below is offset 1 dp downward. On release
    // it returns to 0.
    val targetYOffset by if (isPressed) {
        animateFloatAsState(1f, if (enabled) tween(100) else snap())
    } else {
        animateFloatAsState(0f, if (enabled) tween(100) else snap())
    }

    // The Icon tints and the Text read these locals, so the whole link shares one animated color
    // and alpha.
    CompositionLocalProvider(LocalContentColor provides finalColor, LocalContentAlpha provides finalAlpha) {
        // indication is null, so there is no ripple; the color change and the press offset are the
        // only visual feedback.
        Row(
            modifier = modifier
                .cursor(PointerIcon.Hand, enabled)
                .clickable(
                    interactionSource = source,
                    indication = null,
                    enabled = enabled,
                    role = Role.Button,
                    onClick = {
                        onClick?.invoke()
                        url?.let(uriHandler::openUri)
                    }
                )
                .offset(y = targetYOffset.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (leadingIcon != null) {
                    // An unspecified icon size falls back to the current font size
                    Icon(
                        leadingIcon,
                        null,
                        modifier = leadingIconModifier.size(if (leadingIconSize.value.isNaN()) LocalTextStyle.current.fontSize.value.dp else leadingIconSize),
                        tint = LocalContentColor.current.copy(alpha = LocalContentAlpha.current)
                    )
                    // The gap is added only when there is an icon, so a text-only link starts
                    // flush with its modifier's bounds.
                    Spacer(Modifier.width(leadingIconSpacer))
                }

                Text(
                    text = text,
                    textDecoration = style.textDecoration
                )

                // The external marker follows the text after a quarter-unit gap and takes the same
                // tint through the locals.
                if (external) {
                    Spacer(Modifier.width(getUnit(0.25)))
                    ExternalLinkIcon()
                }
            }
        }
    }
}

@Composable
fun ExternalLinkIcon(modifier: Modifier = Modifier, contentDescription: String? = null) {
    // The icon is sized from the font size read as dp, so a 13 sp text style gives a 13 dp icon.
    // It is padded 1 dp from the top.
    Icon(
        GenericImageKeys.externalLink,
        contentDescription,
        modifier = modifier
            .padding(top = 1.dp)
            .size(LocalTextStyle.current.fontSize.value.dp),
        tint = LocalContentColor.current.copy(alpha = LocalContentAlpha.current)
    )
}
