package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.max

// Measures the subcomposed content and stacks the placeables vertically; the layout is as wide
// as the widest placeable and as tall as all of them together.
private fun subcomposeMeasure(
    compositionSlotId: Any?,
    content: @Composable () -> Unit,
    scope: SubcomposeMeasureScope,
    constraints : Constraints
): MeasureResult {
    // Every child gets the same incoming constraints, so space taken by earlier children does not
    // shrink the limits for later ones.
    val placeablesList = scope.subcompose(slotId = compositionSlotId, content = content).map { it.measure(constraints) }
  
    // Example: placeables of 40x10 and 60x20 give a 60x30 layout. With no placeables the layout is
    // zero-sized.
    val maxLayoutSize = placeablesList.fold(IntSize.Zero) { acc, placeable ->
        IntSize(max(acc.width, placeable.width), acc.height + placeable.height)
    }
  
    var nextPosition : IntOffset = IntOffset.Zero
  
    return scope.layout(maxLayoutSize.width, maxLayoutSize.height) {
        placeablesList.forEach {
            it.placeRelative(nextPosition)
            // Each placeable starts directly below the previous one.
            nextPosition += IntOffset(0, it.height)
        }
    }
  
}
  
/**
 * Reading value inside composition or measurement registers a snapshot read, so later writes
 * trigger an update.
 */
private fun readVisualState(visualState: MutableState<Int>) : Int { return visualState.value; }
private fun writeVisualState(visualState: MutableState<Int>, value: Int) { visualState.value = value; }
