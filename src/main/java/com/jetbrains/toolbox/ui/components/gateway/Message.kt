/*
 * Builds warning and error banners: each public overload picks an icon and accent color and
 * delegates to a private Message, which draws an Island with the given padding and border and
 * places the icon beside the content. String overloads only wrap the text in Text and forward to
 * the slot versions. Overloads taking visible go through a second Message that wraps the same
 * layout in FadeInOut, so the banner expands in and shrinks out instead of vanishing at once.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.ui.GATEWAY_ERROR_COLOR
import com.jetbrains.toolbox.ui.GATEWAY_WARNING_COLOR
import com.jetbrains.toolbox.ui.icons.Gateway
import com.jetbrains.toolbox.ui.icons.gateway.error
import com.jetbrains.toolbox.ui.icons.gateway.warning
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.theme.ThemeColor
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.layout.HorizontalZebra

/**
 * Warnings have no visible-driven overload here, so only error banners can animate in and out.
 */
@Composable
fun WarningMessage(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    content: @Composable () -> Unit,
) = Message(
    icon = { WarningMessageIcon() },
    modifier = modifier,
    paddingValues = paddingValues,
    borderColor = DefaultWarningMessageAccent.current,
    content = content,
)

/**
 * Thin wrapper: the string becomes the content slot of the overload above, keeping the icon and
 * border identical.
 */
@Composable
fun WarningMessage(
    message: String,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
) = WarningMessage(
    modifier = modifier,
    paddingValues = paddingValues,
) {
    Text(message)
}

@Composable
fun ErrorMessage(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    content: @Composable () -> Unit,
) = Message(
    icon = { ErrorMessageIcon() },
    modifier = modifier,
    paddingValues = paddingValues,
    borderColor = DefaultErrorMessageAccent.current,
    content = content,
)

@Composable
fun ErrorMessage(
    message: String,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
) = ErrorMessage(
    modifier = modifier,
    paddingValues = paddingValues,
) {
    Text(message)
}

/**
 * Same look as the plain error banner, but its appearance and removal follow visible through the
 * animated Message.
 */
@Composable
fun ErrorMessage(
    visible: Boolean,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    content: @Composable () -> Unit,
) = Message(
    icon = { ErrorMessageIcon() },
    visible = visible,
    modifier = modifier,
    paddingValues = paddingValues,
    borderColor = DefaultErrorMessageAccent.current,
    content = content,
)

@Composable
fun ErrorMessage(
    message: String,
    visible: Boolean,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
) = ErrorMessage(
    visible = visible,
    modifier = modifier,
    paddingValues = paddingValues,
) {
    Text(message)
}

/**
 * borderColor defaults to Unspecified, but every shown caller passes the matching accent, so
 * borders always match the icon tint.
 */
@Composable
private fun Message(
    icon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    borderColor: Color = Color.Unspecified,
    content: @Composable () -> Unit,
) = Island(
    modifier = modifier,
    paddingValues = paddingValues,
    borderColor = borderColor,
) {
    // Icon and message side by side
    HorizontalZebra(1.unit) {
        // Icon is emitted first, so it sits before the message in the horizontal row spaced by one
        // unit.
        icon()
        content()
    }
}

@Composable
private fun Message(
    icon: @Composable () -> Unit,
    visible: Boolean,
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues = DefaultMessagePaddings,
    borderColor: Color = Color.Unspecified,
    content: @Composable () -> Unit,
) = FadeInOut(
    visible,
    enter = defaultVerticalExpandTransition,
    exit = defaultVerticalShrinkTransition,
) {
    // No visible argument is passed here, so this resolves to the static overload rather than
    // recursing into itself.
    Message(
        icon = icon,
        modifier = modifier,
        paddingValues = paddingValues,
        borderColor = borderColor,
        content = content,
    )
}

@Composable
private fun WarningMessageIcon() = MessageIcon(
    imageVector = Gateway.warning,
    tint = DefaultWarningMessageAccent.current,
)

@Composable
private fun ErrorMessageIcon() = MessageIcon(
    imageVector = Gateway.error,
    tint = DefaultErrorMessageAccent.current,
)

/**
 * contentDescription is null, so the icon is decorative and the adjacent text carries the meaning;
 * size defaults to two units square.
 */
@Composable
private fun MessageIcon(
    imageVector: ImageVector,
    tint: Color,
    imageSize: Dp = 2.unit,
) = androidx.compose.material.Icon(
    imageVector = imageVector,
    contentDescription = null,
    modifier = Modifier.size(imageSize),
    tint = tint,
)

/**
 * Two-argument PaddingValues is horizontal then vertical: 1.5 units at the sides, 1.75 units top
 * and bottom.
 */
private val DefaultMessagePaddings = PaddingValues(1.5.unit, 1.75.unit)
/**
 * These accents feed both the border color and the icon tint, so one change recolors both
 * together.
 */
private val DefaultWarningMessageAccent = GATEWAY_WARNING_COLOR
private val DefaultErrorMessageAccent = GATEWAY_ERROR_COLOR
