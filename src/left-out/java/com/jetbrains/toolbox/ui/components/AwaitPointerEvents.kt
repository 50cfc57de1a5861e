/*
 * Loops forever over pointer events on the given pass and hands only events of the chosen type to
 * the callback, so it never returns normally.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

internal suspend fun AwaitPointerEventScope.awaitPointerEvents(
    pass: PointerEventPass,
    eventType: PointerEventType,
    onEvent: AwaitPointerEventScope.(PointerEvent) -> Unit,
) {
    while (true) {
        with(this) {
            val event = awaitPointerEvent(pass)
            // Events of other types are skipped, and the loop ends only when its coroutine is
            // cancelled or a call throws.
            if (event.type == eventType) {
                onEvent(event)
            }
        }
    }
}
