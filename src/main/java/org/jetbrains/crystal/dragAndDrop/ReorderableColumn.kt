/*
 * Lets the user reorder a column's children by dragging them or with keyboard shortcuts. A
 * SubcomposeLayout measures every child, requires each to carry ReorderableTargetState parent
 * data, and takes out the one marked as dragged. It inserts a bordered placeholder at the current
 * drop index, stacks the rest vertically, then places the dragged child at its moved position. The
 * layout shares ReorderingContextImpl with children through a modifier local. It writes fromIndex,
 * toIndex and the drag target state there, and reads the drag point back to update toIndex. The
 * shortcut handlers search reorderablesList, which each measure pass rebuilds, for the focused
 * child.
 */
package org.jetbrains.crystal.dragAndDrop

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.modifier.modifierLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toOffset

import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.ctrlOrMeta
import com.jetbrains.toolbox.desktop.input.InputKey

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun ReorderableColumn(
    onReorder: (Int, Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    // A new context instance, with fresh indices and drag state, is remembered each time enabled
    // changes.
    val context = remember(enabled) { ReorderingContextImpl(enabled, onReorder) }
    // Holds the order from the latest layout pass, so the shortcut handlers see that order rather
    // than the composition order.
    val reorderablesList = remember { mutableListOf<Reorderable>() }
    DisposableShortcutSubscription(enabled) {
        if (enabled) {
            addShortcut(DragDown, true) {
                // The focused item is found through its parent data; the result is -1 when no item
                // has focus, and nothing is reordered.
                val fromIndex = reorderablesList.indexOfFirst { it.placeable.hasFocus }
                if (fromIndex > -1) {
                    // Clamped to the last index: with three items and the last focused, fromIndex
                    // 2 gives min(3, 2) = 2, so onReorder is not called.
                    val toIndex = min(fromIndex + 1, reorderablesList.lastIndex)
                    if (fromIndex != toIndex) {
                        onReorder(fromIndex, toIndex)
                    }
                }
            }
            addShortcut(DragUp, true) {
                val fromIndex = reorderablesList.indexOfFirst { it.placeable.hasFocus }
                if (fromIndex > -1) {
                    // Clamped at zero, so moving the first item up changes nothing.
                    val toIndex = max(fromIndex - 1, 0)
                    if (fromIndex != toIndex) {
                        onReorder(fromIndex, toIndex)
                    }
                }
            }
        }
    }
    Column(Modifier) {
        SubcomposeLayout(
            modifier.modifierLocalProvider(modifierLocalReorderingContext) { context },
        ) { constraints: Constraints ->
            val placeablesList = subcompose("dragAndDropArea") {
                content()
            }.map {
                val placeable = it.measure(constraints)
                // Every child must supply ReorderableTargetState as parent data, otherwise the
                // layout fails with an error.
                if (!placeable.isReorderable()) {
                    error("Found non-reorderable items in the reorderable column")
                }
                placeable
            }.toMutableList()

            // Only the first child marked as dragged is treated as the drag target.
            val dragTargetIndex = placeablesList.indexOfFirst { it.isDragged() }
            val reorderable = if (dragTargetIndex > -1) {
                context.fromIndex = dragTargetIndex
                // A toIndex of -1 means no drop position is known yet, so the drop position starts
                // at the dragged item's own slot.
                if (context.toIndex == -1) {
                    context.toIndex = dragTargetIndex
                }
                // The original top of the dragged item is the sum of the heights above it: heights
                // 40 and 60 before index 2 give y = 100.
                val dragTargetPosition = IntOffset(
                    x = 0,
                    y = placeablesList.subList(0, dragTargetIndex).fold(0) { position, placeable ->
                        position + placeable.height
                    }
                )
                // Removing the dragged item lets the others close up before the placeholder is
                // inserted at the drop index.
                val dragTargetPlaceable = placeablesList.removeAt(dragTargetIndex)
                context.dragTargetState = context.dragTargetState.copy(
                    height = dragTargetPlaceable.height,
                    width = dragTargetPlaceable.width,
                    dragPointOffset = dragTargetPosition.toOffset()
                )
                // A placeholder takes the dragged item's slot at the current drop position
                val dropTargetPlaceable = subcompose("dropTarget") {
                    DropTarget(placeable = dragTargetPlaceable)
                }[0].measure(constraints)
                // The list is now one item shorter, so toIndex is clamped to its size: with two
                // items left, index 2 appends at the end.
                if (context.toIndex > placeablesList.size) {
                    context.toIndex = placeablesList.size
                }
                placeablesList.add(context.toIndex, dropTargetPlaceable)
                // The dragged item is drawn at its original top plus the accumulated drag offset,
                // rounded to whole pixels.
                Reorderable(
                    position = dragTargetPosition + context.dragTargetState.dragOffset.toIntOffset(),
                    placeable = dragTargetPlaceable
                )
            } else {
                null
            }

            context.dragTargetReorderable = reorderable

            var nextReorderablePosition: IntOffset = IntOffset.Zero
            reorderablesList.clear()
            placeablesList.forEach { placeable ->
                reorderablesList.add(Reorderable(nextReorderablePosition, placeable))
                nextReorderablePosition += IntOffset(0, placeable.height)
            }
            // Width is that of the widest item, and height is the sum of all item heights,
            // placeholder included.
            val maxLayoutSize = reorderablesList.fold(IntSize.Zero) { acc, item ->
                IntSize(max(acc.width, item.placeable.width), acc.height + item.placeable.height)
            }
            layout(maxLayoutSize.width, maxLayoutSize.height) {
                reorderablesList.forEachIndexed { index, item ->
                    if (item.containsDragPoint(context.dragTargetState.dragPointOffset)) {
                        // The last item whose containsDragPoint is true sets the drop index, which
                        // the next layout pass uses.
                        context.toIndex = index
                    }
                    placeRelative(item.placeable, item.position, item.zIndex)
                }
                // Placed after all other items, at its own zIndex.
                context.dragTargetReorderable?.let { reorderable ->
                    placeRelative(reorderable.placeable, reorderable.position, reorderable.zIndex)
                }
            }
        }
    }
}

@Composable
private fun DropTarget(placeable: Placeable) {
    val density = LocalDensity.current.density
    // The border is half the blind zone, converted from pixels to dp: a 100x40 px item at density
    // 2 has a blind zone of 10 and a 2.5 dp border.
    val borderSize = (placeable.blindZoneSize / density / 2).dp
    Spacer(
        Modifier
            .size(
                width = (placeable.width / density).dp,
                height = (placeable.height / density).dp
            )
            .border(
                width = borderSize,
                color = CrystalPalette.General.hover.current
            )
    )
}

fun Placeable.isReorderable(): Boolean {
    return parentData is ReorderableTargetState
}

fun Placeable.isDragged(): Boolean {
    return (parentData as? ReorderableTargetState)?.isDragged ?: false
}

val Placeable.hasFocus: Boolean
    get() = (parentData as? ReorderableTargetState)?.hasFocus ?: false

/**
 * A quarter of the shorter side, using integer division: 100x40 gives 10.
 */
val Placeable.blindZoneSize: Int
    get() = min(this.width, this.height) / 4

fun Offset.toIntOffset(): IntOffset {
    // Each coordinate is rounded to the nearest integer.
    return IntOffset(x.roundToInt(), y.roundToInt())
}

/**
 * Ctrl or Meta plus Shift plus the arrow key moves the focused item one slot.
 */
val DragUp = Hotkey(InputKey.ctrlOrMeta, InputKey.Shift, InputKey.Up)

private val DragDown = Hotkey(InputKey.ctrlOrMeta, InputKey.Shift, InputKey.Down)
