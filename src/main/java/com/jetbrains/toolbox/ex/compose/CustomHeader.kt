package com.jetbrains.toolbox.ex.compose

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import com.jetbrains.toolbox.desktop.window.NativeWindowHeaderBridge

/**
 * Defaults to null, so code without a native header bridge must handle its absence.
 */
val LocalNativeWindowHeaderBridge: ProvidableCompositionLocal<NativeWindowHeaderBridge?> =
    compositionLocalOf<NativeWindowHeaderBridge?> { null }

/**
 * This ensures that hover and mouse press states of custom title bar components are forwarded to the native title bar.
 */
fun Modifier.forwardPointerEventsToNative(bridge: NativeWindowHeaderBridge) = HeaderPointerEventTypes.fold(this) { modifier, eventType ->
    modifier.onPointerEvent(eventType) { event ->
        val isAnyEventUnconsumed = event.changes.any { it.isConsumed.not() }
        // Events already consumed, for example by interceptPointerEventsLocally on a child, are
        // not forwarded and stay local.
        if (isAnyEventUnconsumed) bridge.forwardPointerEventsToNative()
    }
}

/**
 * Consume all pointer events in order to prevent them from being forwarded to the native window.
 */
fun Modifier.interceptPointerEventsLocally(bridge: NativeWindowHeaderBridge) = HeaderPointerEventTypes.fold(this) { modifier, eventType ->
    modifier.onPointerEvent(eventType) { event ->
        event.changes.forEach { it.consume() }
        // Changes are consumed first, so an outer forwardPointerEventsToNative sees nothing
        // unconsumed and does not forward.
        bridge.interceptPointerEventsLocally()
    }
}.onPointerEvent(PointerEventType.Exit) { event ->
    // Once the cursor leaves the local area (the title bar without buttons), hand pointer events back to the native window.
    event.changes.forEach { it.consume() }
    bridge.forwardPointerEventsToNative()
}

/**
 * Exit is absent here. Only interceptPointerEventsLocally handles it, separately, to hand control
 * back.
 */
private val HeaderPointerEventTypes = listOf(
    PointerEventType.Enter,
    PointerEventType.Move,
    PointerEventType.Press,
    PointerEventType.Release,
    PointerEventType.Unknown,
)
