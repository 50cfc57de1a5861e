package com.jetbrains.toolbox.ui.components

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
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentStateIcons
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

@Composable
fun ConnectionStatus(
    status: ConnectionStatus,
    modifier: Modifier = Modifier,
) {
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

@Composable
fun ConnectionStatus(
    color: Color,
    background: Color,
    text: String,
    icon: @Composable (Dp, Color) -> Unit,
    isActive: Boolean,
    modifier: Modifier = Modifier,
) {
    val finalContentColor by animateColorAsState(color, defaultTween())

    val finalBackgroundColor by animateColorAsState(background, defaultTween())

    // Active rows hide their text, so they use the narrower padding.
    val finalHorizontalPadding by animateDpAsState(
        if (isActive) getUnit(.5) else getUnit(.75),
        defaultTween(),
    )

    WithContentColor(
        contentColor = finalContentColor,
        localStyleValues = arrayOf(LocalTextStyle provides MaterialTheme.typography.body3),
    ) {
        // Background comes before padding so the fill covers the padding too. The 11dp corners
        // exceed half the 18dp height, so the ends are fully rounded.
        SpacedRow(
            3.dp,
            modifier
                .background(finalBackgroundColor, RoundedCornerShape(11.dp))
                .padding(horizontal = finalHorizontalPadding)
                .height(18.dp),
            Alignment.CenterVertically,
        ) {
            // The body3 font size is reused as the icon size, number for number: 12.sp gives a
            // 12.dp icon.
            val iconSize = LocalTextStyle.current.fontSize.value.dp
            icon(iconSize, finalContentColor)
            ConnectionStatusText(text, isActive)
        }
    }
}

@Composable
private fun ConnectionStatusIcon(
    icon: EnvironmentStateIcons,
    size: Dp,
    contentColor: Color,
) {
    // The spinner is 1dp smaller than the other icons, so a 12dp size gives 11dp. Its 1dp stroke
    // draws inside that box.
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

        // Nothing is drawn, so the row holds only the text.
        EnvironmentStateIcons.NoIcon -> {
            /** no-op */
        }
    }
}

@Composable
private fun ConnectionStatusText(text: String, shouldHide: Boolean) {
    // Seeded once from the first text. Later changes reach it only through the effect below.
    var currentText by remember { mutableStateOf(text) }

    // Inverted, so the label shows only while the status is not active.
    FadeInOut(
        visible = shouldHide.not(),
        enter = fadeIn(animationSpec = defaultTween()) + expandHorizontally(animationSpec = defaultTween()),
        exit = fadeOut(animationSpec = defaultTween()) + shrinkHorizontally(animationSpec = defaultTween()),
        content = { Text(currentText) },
    )

    // Keyed on text, so a newer text cancels a pending delay and only the latest value is applied.
    // While hidden, the new text is held back 250 ms so the fading-out label keeps its old text
    // instead of switching during the exit.
    LaunchedEffect(text) {
        // Delay the text update while the label is hidden
        if (shouldHide) {
            delay(250)
        }

        currentText = text
    }
}
