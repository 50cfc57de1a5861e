/*
 * Draws a full-width, fixed-height tool card with the tool icon at the start, the tool name over
 * caller-supplied body content in a stretching column, optional trailing content after that
 * column, and an optional menu at the end. A single remembered MutableInteractionSource is fed by
 * the clickable modifier and read for the hover flag, so the hover background and hand cursor
 * appear only when onClick is given.
 */
package com.jetbrains.toolbox.platform.tools.ui.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun ToolCardScaffold(
    toolInfo: ToolInfoEntity,
    badge: Badge,
    modifier: Modifier = Modifier,
    iconEnabled: Boolean = true,
    contentDescription: String? = null,
    onClick: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
    menu: (@Composable () -> Unit)? = null,
    body: @Composable ColumnScope.() -> Unit,
) {
    // Remembered so the same source survives recomposition; a fresh one would lose the hover state
    // on each pass.
    val interactionSource = remember { MutableInteractionSource() }
    // Reading isHovered here recomposes the card when hover changes, which rebuilds outerModifier
    // with or without the hover background.
    val isHovered by interactionSource.collectIsHoveredAsState()

    // Clip comes before the background so the hover fill keeps the rounded corners, and padding is
    // added later in Row so the fill covers the whole card.
    val outerModifier = modifier
        .fillMaxWidth()
        .height(ToolCardDefaults.Height)
        .clip(RoundedCornerShape(ToolCardDefaults.CornerRadius))
        .let { base ->
            if (contentDescription != null) {
                // Applied only when a description is supplied; with null the modifier is left
                // unchanged.
                base.semantics { this.contentDescription = contentDescription }
            } else base
        }
        .let { base ->
            if (onClick != null) {
                // With indication set to null there is no default press effect, so the hover
                // background is the only visual feedback.
                base
                    .pointerHoverIcon(PointerIcon.Hand)
                    .then(Modifier.clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = onClick,
                    ))
                    .let { clickable ->
                        if (isHovered) clickable.background(CrystalPalette.General.hover.current) else clickable
                    }
            } else base
        }

    Row(
        modifier = outerModifier.padding(ToolCardDefaults.ContentPadding),
        horizontalArrangement = Arrangement.spacedBy(ToolCardDefaults.Spacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ToolCardIcon(toolInfo, badge, iconEnabled = iconEnabled)

        // weight(1f) gives this row whatever width the icon and menu leave. The inner column's own
        // weight lets trailing keep its natural width at the end.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                ToolCardTitle(toolInfo.name, modifier = Modifier.testTag("ToolCard.Name"))
                body()
            }
            trailing()
        }

        // With a null menu nothing is emitted, so spacedBy adds no gap for it.
        if (menu != null) menu()
    }
}
