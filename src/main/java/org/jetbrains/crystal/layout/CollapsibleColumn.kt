/*
 * Renders a header row above an animated body that switches between collapsed and expanded
 * content, and scrolls the column into view when it finishes opening if it sticks out of the
 * rectangle supplied by LocalVerticalScrollableRect. The column records its own layout coordinates
 * on each positioning pass. The scope handed to the expanded content reads those coordinates and
 * that rectangle to decide whether to request scrolling. CollapsibleColumnSpacer adds a fixed gap
 * above whichever body content is shown.
 */
package org.jetbrains.crystal.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle

import com.jetbrains.app.desktop.compose.getUnit

import kotlinx.coroutines.launch

import org.jetbrains.crystal.theme.CrystalPalette

@Composable
public fun CollapsibleColumn(
    titleContent: @Composable RowScope.() -> Unit,
    accessibleContent: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    expanded: Boolean = true,
    onHeaderClick: (() -> Unit)? = {},
    headerPadding: PaddingValues = if (enabled) defaultColumnHeaderPadding else NonClickableColumnHeaderPadding,
    titleContentColor: Color = CrystalPalette.General.secondaryText.current,
    titleContentStyle: TextStyle? = MaterialTheme.typography.body1,
    accordionSwitchModifier: Modifier = Modifier,
    customContent: (@Composable RowScope.() -> Unit)? = null,
    onAnimationStart: ((Boolean) -> Unit)? = null,
    onAnimationEnd: ((Boolean) -> Unit)? = null,
    collapsedContent: (@Composable () -> Unit)? = null,
    expandedContent: @Composable CollapsibleColumnScope.() -> Unit
) {
    // Read through rememberUpdatedState so the scope object, which is created only once, sees the
    // latest provided rectangle rather than the one from the first composition.
    val parentScrollableRect by rememberUpdatedState(LocalVerticalScrollableRect.current)
    // Assigned by onGloballyPositioned below; it stays null until the first layout, so
    // bringContentIntoView returns without doing anything before then.
    var layoutCoordinates: LayoutCoordinates? = remember { null }
    val childRequester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    // Remembered so expandedContent receives the same scope instance across recompositions.
    val collapsibleColumnScope = remember {
        object : CollapsibleColumnScope {
            override fun bringContentIntoView() {
                val coordinates = layoutCoordinates ?: return
                val parentRect = parentScrollableRect ?: return
                // For example, a parent rect spanning 0 to 600 and column bounds spanning 400 to
                // 800 trigger a scroll, while bounds spanning 100 to 500 do not.
                val bounds = coordinates.boundsInRoot()
                // Only scroll when the column sticks out of the enclosing scrollable area
                if (bounds.bottom > parentRect.bottom || bounds.top < parentRect.top) {
                    // bringIntoView suspends, so it runs in the composition's coroutine scope,
                    // which is cancelled when this composable leaves composition.
                    scope.launch { childRequester.bringIntoView() }
                }
            }
        }
    }

    Column(
        modifier = modifier
            .bringIntoViewRequester(childRequester)
            .onGloballyPositioned { layoutCoordinates = it },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A null title style falls back to body1, and a null click handler becomes a no-op;
        // whether the header is clickable depends only on enabled.
        ColumnHeader(
            accessibleContent = accessibleContent,
            titleColor = titleContentColor,
            titleStyle = titleContentStyle ?: MaterialTheme.typography.body1,
            clickable = enabled,
            expanded = expanded,
            paddingValues = headerPadding,
            onClick = onHeaderClick ?: {},
            customContent = customContent,
            titleContent = titleContent
        )
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Rebuilt only when onAnimationEnd changes. On an opening animation it checks for
            // scrolling before forwarding the event, and a closing animation is only forwarded.
            val onAnimationEndInternal = remember(onAnimationEnd) {
                { isOpening: Boolean ->
                    if (isOpening) collapsibleColumnScope.bringContentIntoView()
                    onAnimationEnd?.invoke(isOpening)
                    Unit
                }
            }
            AccordionSwitch(
                modifier = accordionSwitchModifier,
                expanded = expanded,
                onAnimationStart = onAnimationStart,
                onAnimationEnd = onAnimationEndInternal,
                collapsedContent = collapsedContent?.let {
                    {
                        Column {
                            CollapsibleColumnSpacer()
                            collapsedContent()
                        }
                    }
                },
                expandedContent = {
                    Column {
                        CollapsibleColumnSpacer()
                        // Given the scope so the content can also request scrolling itself.
                        expandedContent(collapsibleColumnScope)
                    }
                }
            )
        }
    }
}

@Composable
fun CollapsibleColumnSpacer(modifier: Modifier = Modifier) {
    // The gap's height comes from getUnit(1), and callers can add to it through modifier.
    Spacer(modifier = modifier.height(getUnit(1)))
}
