package com.jetbrains.toolbox.ui.components.tabstrip

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.app.desktop.compose.unit

/** Height of a tab strip and of the square items beside it. */
val TabHeight = 3.unit

/** Room between a tab strip and what follows it in a toolbar. */
val TabRowGap = 0.5.unit

/** Corner radius of a tab's background and of the strip's clip. */
val TabCornerRadius = 0.75.unit

/**
 * One tab of a strip. [content] gets whether the pointer is over the tab when [appearHovered]; otherwise always
 * false, so only the background shows the hover.
 */
@Composable
fun Tab(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    appearHovered: Boolean = false,
    content: @Composable (isHovered: Boolean) -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    Box(
        modifier
            .fillMaxHeight()
            .clickable(interaction, rememberTabIndication(selected), onClick = onClick)
            .padding(horizontal = 1.unit),
        contentAlignment = Alignment.Center,
    ) {
        content(appearHovered && hovered)
    }
}

/**
 * A row of tabs that scrolls sideways with [scrollState] when they don't fit.
 */
@Composable
fun TabRow(modifier: Modifier = Modifier, scrollState: ScrollState, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier.horizontalScroll(scrollState),
        horizontalArrangement = Arrangement.spacedBy(TabRowGap),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
