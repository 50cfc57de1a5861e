/*
 * Marks the first press of every gesture as consumed, so handlers that check for consumption can
 * skip that press.
 */
package com.jetbrains.toolbox.ui.freezedetect

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputEventHandler

private val NonDraggableSelectionContainerHandler: PointerInputEventHandler = PointerInputEventHandler {
  awaitEachGesture {
    awaitFirstDown().consume()
  }
}
