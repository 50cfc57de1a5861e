package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.animations.rememberResettableState
import org.jetbrains.crystal.decorations.cursor

/**
 * A base clickable Item that provides a layout of the Item contract
 */
@Composable
fun ClickableItem(
    size: ItemSize,
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    animateContentSize: Boolean = false,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    indication: Indication? = LocalIndication.current,
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val isFocused by interactionSource.collectIsFocusedAsState()
    val isHovered by interactionSource.collectIsHoveredAsState()
    val clickedState = rememberResettableState(false, PREVENT_DOUBLE_CLICK_TIMEOUT)

    // The pre-action is composed only while focused or hovered. Here the interaction source feeds
    // only the clickable modifier, so with a null onClick the pre-action appears only if the
    // caller's source reports focus or hover elsewhere.
    val displayPreAction = isFocused || isHovered

    // The clicked state resets itself after the timeout, so repeated clicks in between are ignored
    val modifierToUse = onClick?.let {
        // The handler is remembered per state and callback so the clickable modifier gets the same
        // lambda across recompositions instead of a fresh one each time.
        modifier.cursor(PointerIcon.Hand).clickable(interactionSource, indication, onClick = remember(clickedState, onClick) {
            {
                // The flag is set before the callback runs, so a second click arriving during or
                // after it is dropped until the flag resets.
                if (!clickedState.value) {
                    clickedState.value = true
                    it()
                }
            }
        })
    } ?: modifier

    // With a null onClick the caller's modifier is passed unchanged, without a hand cursor or
    // click handling.
    Item(
        size,
        title,
        modifierToUse,
        contentPadding,
        animateContentSize,
        icon,
        if (displayPreAction) preAction else null,
        action,
        description
    )
}

@Composable
fun LargeItem(
    title: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    animateContentSize: Boolean = false,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    indication: Indication? = LocalIndication.current,
    icon: (@Composable (Dp) -> Unit)? = null,
    preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // Fixes the size to L and forwards everything else unchanged.
    ClickableItem(
        size = ItemSize.L,
        title = title,
        modifier = modifier,
        onClick = onClick,
        contentPadding = contentPadding,
        animateContentSize = animateContentSize,
        interactionSource = interactionSource,
        indication = indication,
        icon = if (icon != null) { { size -> icon(size) } } else null,
        preAction = preAction,
        action = action,
        description = if (description != null) { { description() } } else null,
    )
}
