package org.jetbrains.crystal.decorations

import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable as foundationClickable
import androidx.compose.foundation.hoverable as foundationHoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.composed

/**
 * Shows [icon] as the mouse pointer over this element while [enabled].
 */
fun Modifier.cursor(icon: PointerIcon, enabled: Boolean = true): Modifier =
    if (enabled) pointerHoverIcon(icon) else this

/**
 * Calls [onEnter] when the pointer comes over this element, [onMove] while it moves over it and
 * [onExit] when it leaves.
 */
fun Modifier.hoverable(
    onEnter: () -> Unit = {},
    onExit: () -> Unit = {},
    onMove: (Offset) -> Unit = {},
): Modifier = composed {
    val enter by rememberUpdatedState(onEnter)
    val exit by rememberUpdatedState(onExit)
    val move by rememberUpdatedState(onMove)
    pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                when (event.type) {
                    PointerEventType.Enter -> enter()
                    PointerEventType.Exit -> exit()
                    PointerEventType.Move -> event.changes.firstOrNull()?.let { move(it.position) }
                }
            }
        }
    }
}

/**
 * Reports hover to [interactionSource], as the foundation modifier does.
 */
fun Modifier.hoverable(interactionSource: MutableInteractionSource, enabled: Boolean = true): Modifier =
    foundationHoverable(interactionSource, enabled)

/**
 * A click target that also shows the hand pointer while [enabled].
 */
fun Modifier.clickable(
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource? = null,
    indication: Indication? = null,
    role: Role? = null,
    onClick: () -> Unit,
): Modifier = cursor(PointerIcon.Hand, enabled)
    .foundationClickable(interactionSource, indication, enabled, role = role, onClick = onClick)

/**
 * Calls [onClick] when the secondary (right) mouse button is pressed over this element.
 */
fun Modifier.onSecondaryClick(onClick: () -> Unit): Modifier = composed {
    val click by rememberUpdatedState(onClick)
    pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) click()
            }
        }
    }
}
