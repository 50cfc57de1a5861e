/*
 * Builds clickable card surfaces: a single-region Card and a SplitCard with a wide content area
 * beside a trailing action area. Each clickable region keeps its own MutableInteractionSource,
 * turns its hover state into a CardState, and provides that through LocalCardState so the
 * composables inside can react to enabled and hovered status. Colors come from LocalCardStyle,
 * read during composition. Tooltips go through CardTooltip, which shows nothing when the region is
 * disabled or has no text.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.gateway.Island
import com.jetbrains.toolbox.ui.components.gateway.LocalIslandColor
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.clickable
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.decorations.rememberFilledIndication
import org.jetbrains.crystal.islandCornerRadius
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Default seen by content composed outside any card, built the way the cards build theirs (enabled
 * first, hovered second): enabled and not hovered.
 */
val LocalCardState: ProvidableCompositionLocal<CardState> = compositionLocalOf { CardState(true, false) }

/**
 * Private, and nothing in this file provides a value for it, so every card here reads these
 * palette colors.
 */
private val LocalCardStyle = compositionLocalOf {
    CardStyle(
        backgroundColor = CrystalPalette.General.cardBackground,
        hoverColor = CrystalPalette.General.cardHover,
        splitHoverColor = CrystalPalette.General.splitCardHover
    )
}

@Composable
fun Card(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tooltip: LocalizableString? = null,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    val cardStyle = LocalCardStyle.current
    // remember keeps one source across recompositions; a new source on each pass would drop the
    // hover state collected on the next line.
    val mutableSource = remember { MutableInteractionSource() }
    val hovered by mutableSource.collectIsHoveredAsState()
    Box(modifier = modifier.clickable(
        enabled = enabled,
        indication = rememberFilledIndication(islandCornerRadius, cardStyle.backgroundColor, cardStyle.hoverColor),
        interactionSource = mutableSource,
        onClick = onClick
    )) {
       // Hover is masked by enabled, so a disabled card never reports hover: with enabled false
       // and the pointer over it, content sees CardState(false, false).
       CompositionLocalProvider(LocalCardState provides CardState(enabled, hovered && enabled)) {
           CardTooltip(tooltip, enabled, Modifier.fillMaxSize()) {
               content()
           }
       }
    }
}

@Composable
private fun CardTooltip(tooltip: LocalizableString?, enabled: Boolean, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // When the card is disabled or has no tooltip, null is passed, and TooltipArea gets no tooltip
    // content; inside the lambda tooltip is smart-cast to non-null and localized with the current
    // LocalI18n on each composition.
    val tooltipContentLambda: (@Composable () -> Unit)? = if (enabled && tooltip != null) {
        @Composable {
            Text(text = tooltip.localize(LocalI18n.current))
        }
    }
    else null
    TooltipArea(tooltipContentLambda, modifier = modifier, anchor = content)
}

@Composable
fun SplitCard(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onContentClick: () -> Unit = remember { {} },
    onActionClick: () -> Unit = remember { {} },
    contentTooltip: LocalizableString? = null,
    actionTooltip: LocalizableString? = null,
    action: @Composable () -> Unit = {},
    content: @Composable () -> Unit
) {
    val cardStyle = LocalCardStyle.current
    val contentSource = remember { MutableInteractionSource() }
    val contentHovered by contentSource.collectIsHoveredAsState()
    val actionSource = remember { MutableInteractionSource() }
    val actionHovered by actionSource.collectIsHoveredAsState()
    // The card background is handed to Island through LocalIslandColor, and zero padding lets both
    // clickable boxes reach the island's edges.
    CompositionLocalProvider(LocalIslandColor provides cardStyle.backgroundColor) {
        Island(
            modifier = modifier,
            paddingValues = PaddingValues(0.unit)
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {

                // weight(1f) gives the content region all width left after the action box, which
                // is sized by its own content.
                Box(
                    modifier = Modifier.fillMaxHeight().weight(1f)
                        .clickable(
                            enabled = enabled,
                            indication = rememberDefaultIndication(islandCornerRadius, cardStyle.splitHoverColor),
                            interactionSource = contentSource,
                            onClick = onContentClick
                        )
                ) {
                    // Each region provides its own CardState from its own interaction source, so
                    // hovering the action does not mark the content as hovered, and the reverse.
                    CompositionLocalProvider(LocalCardState provides CardState(enabled, contentHovered && enabled)) {
                        CardTooltip(contentTooltip, enabled, Modifier.fillMaxSize()) {
                            content()
                        }
                    }
                }

                Box(
                    modifier = Modifier.fillMaxHeight()
                        .clickable(
                            enabled = enabled,
                            indication = rememberDefaultIndication(islandCornerRadius, cardStyle.splitHoverColor),
                            interactionSource = actionSource,
                            onClick = onActionClick
                        )
                ) {
                    CompositionLocalProvider(LocalCardState provides CardState(enabled, actionHovered && enabled)) {
                        // fillMaxHeight rather than fillMaxSize keeps the tooltip anchor at the
                        // action's own width, so it does not stretch across the row.
                        CardTooltip(actionTooltip, enabled, Modifier.fillMaxHeight()) {
                            action()
                        }
                    }
                }
            }
        }
    }
}
