/*
 * Routes pointer input over a custom window header either to native window handling or to Compose,
 * through a NativeWindowHeaderBridge found via LocalNativeWindowHeaderBridge, which is null unless
 * provided. Each modifier attaches one onPointerEvent handler per type in HeaderPointerEventTypes.
 */
package com.jetbrains.app.desktop.compose

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import com.jetbrains.toolbox.desktop.window.NativeWindowHeaderBridge

val LocalNativeWindowHeaderBridge: ProvidableCompositionLocal<NativeWindowHeaderBridge?> = compositionLocalOf {
    null
}

private val HeaderPointerEventTypes = listOf(
    PointerEventType.Enter,
    PointerEventType.Move,
    PointerEventType.Press,
    PointerEventType.Release,
    PointerEventType.Unknown,
)

fun Modifier.forwardPointerEventsToNative(bridge: NativeWindowHeaderBridge): Modifier {
    var modifier: Modifier = this
    for (type in HeaderPointerEventTypes) {
        modifier = modifier.onPointerEvent(type) { event ->
            if (event.changes.any { !it.isConsumed }) {
                bridge.forwardPointerEventsToNative()
            }
        }
    }
    return modifier
}

fun Modifier.interceptPointerEventsLocally(bridge: NativeWindowHeaderBridge): Modifier {
    var modifier: Modifier = this
    for (type in HeaderPointerEventTypes) {
        modifier = modifier.onPointerEvent(type) { event ->
            event.changes.forEach { it.consume() }
            bridge.interceptPointerEventsLocally()
        }
    }
    // On Exit, handling goes back to native forwarding, so leaving an intercepting element
    // restores forwarding.
    modifier = modifier.onPointerEvent(PointerEventType.Exit) { event ->
        event.changes.forEach { it.consume() }
        bridge.forwardPointerEventsToNative()
    }
    return modifier
}
