/*
 * Small composables that make up a tool card, all styled from ToolCardDefaults so every card
 * shares the same icon size and text metrics. The text pieces each show one line and cut off with
 * an ellipsis. The status row reveals its cancel button only while the pointer hovers over it. The
 * progress bar switches between a determinate bar that animates to each new value and an
 * indeterminate bar.
 */
package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.tools.entities.ProgressValue
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ToolIcon
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.WithBadge
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

/**
 * Draws the tool's icon at the shared card icon size with the given badge layered on top by
 * WithBadge; iconEnabled is passed through as ToolIcon's enabled flag.
 */
@Composable
internal fun ToolCardIcon(
    toolInfo: ToolInfoEntity,
    badge: Badge,
    iconEnabled: Boolean = true,
) {
    WithBadge(badge) {
        ToolIcon(
            toolInfo.icon,
            size = ToolCardDefaults.iconSize,
            enabled = iconEnabled,
        )
    }
}

/**
 * One-line card title that ends in an ellipsis when too long, using the title size, weight and
 * line height.
 */
@Composable
internal fun ToolCardTitle(name: String, modifier: Modifier = Modifier) {
    Text(
        name,
        modifier,
        fontSize = ToolCardDefaults.Typography.titleSize,
        fontWeight = ToolCardDefaults.Typography.titleWeight,
        lineHeight = ToolCardDefaults.Typography.titleLineHeight,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/**
 * Same single-line, ellipsized behaviour as the title, but with the subtitle typography.
 */
@Composable
internal fun ToolCardSubtitleText(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text,
        modifier,
        fontSize = ToolCardDefaults.Typography.subtitleSize,
        fontWeight = ToolCardDefaults.Typography.subtitleWeight,
        lineHeight = ToolCardDefaults.Typography.subtitleLineHeight,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/**
 * Same single-line, ellipsized behaviour again, with the smaller caption typography.
 */
@Composable
internal fun ToolCardCaptionText(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text,
        modifier,
        fontSize = ToolCardDefaults.Typography.captionSize,
        fontWeight = ToolCardDefaults.Typography.captionWeight,
        lineHeight = ToolCardDefaults.Typography.captionLineHeight,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/**
 * A subtitle-styled status line with a Cancel icon button that appears on hover when [onCancel]
 * is given.
 */
@Composable
internal fun ToolCardStatusRow(
    text: String,
    modifier: Modifier = Modifier,
    onCancel: (() -> Unit)? = null,
    cancelTestTag: String? = null,
) {
    // Remembered so the same interaction source survives recomposition; a fresh source on each
    // pass would lose the hover state.
    val hoverSource = remember { MutableInteractionSource() }
    // Becomes true while the pointer is over the Row that carries hoverable(hoverSource), and each
    // change recomposes the row.
    val hovered by hoverSource.collectIsHoveredAsState()
    val localI18n = LocalI18n.current
    Row(
        modifier = modifier.fillMaxWidth().hoverable(hoverSource),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        WithContentColor(CrystalPalette.General.secondaryText) {
            // weight(1f) gives the text the width left after the button, so a long status
            // ellipsizes instead of pushing the button out of the row.
            ToolCardSubtitleText(text, Modifier.weight(1f))
        }
        // Both conditions must hold: without hover, or with no onCancel, the row is just the text.
        if (hovered && onCancel != null) {
            // Adds the test tag only when cancelTestTag is non-null; otherwise the button gets a
            // plain Modifier.
            val tagged = cancelTestTag?.let { t -> Modifier.testTag(t) } ?: Modifier
            IconButton(
                icon = GenericImageKeys.close,
                onClick = onCancel,
                contentDescription = localI18n.tr("Cancel"),
                modifier = tagged,
            )
        }
    }
}

/**
 * Shared linear progress bar with rounded ends. Determinate progress animates towards
 * [ProgressValue.Definite.value]; indeterminate progress shows an indeterminate bar.
 */
@Composable
internal fun ToolCardProgressBar(
    progress: ProgressValue,
    modifier: Modifier = Modifier,
) {
    // A corner radius of half the stroke width rounds each end into a semicircle, so a 4 dp stroke
    // gives 2 dp corners.
    val base = modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2))
    when (progress) {
        is ProgressValue.Definite -> {
            // Unkeyed remember, so the first value only seeds the start position and later values
            // arrive through the effect below. Switching from Indefinite back to Definite leaves
            // and re-enters this branch, which creates a new Animatable starting at the current
            // value.
            val animated = remember { Animatable(progress.value) }
            LinearProgressIndicator(animated.value, base)
            // Keyed on the target value, so each change cancels the running animation and restarts
            // it from wherever the bar is. For example, moving from 0.2 to 0.5 while the bar sits
            // at 0.3 animates from 0.3 to 0.5.
            LaunchedEffect(progress.value) {
                animated.animateTo(progress.value, ProgressIndicatorDefaults.ProgressAnimationSpec)
            }
        }
        is ProgressValue.Indefinite -> LinearProgressIndicator(base)
    }
}
