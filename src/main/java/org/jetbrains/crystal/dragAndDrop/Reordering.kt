package org.jetbrains.crystal.dragAndDrop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.ParentDataModifier
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.modifier.modifierLocalOf
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

/**
 * Which way the pointer last moved an item being dragged.
 */
enum class DragDirection { None, Up, Down }

/**
 * A child of a [ReorderableColumn] placed at [position].
 */
class Reorderable(val position: IntOffset, val placeable: Placeable) {
    /**
     * The dragged item is drawn above the others.
     */
    val zIndex: Float get() = if (placeable.isDragged()) 1f else 0f

    /**
     * Whether [point] lies in this item, away from its edges by the blind zone.
     */
    fun containsDragPoint(point: Offset): Boolean {
        val blind = placeable.blindZoneSize
        return point.y >= position.y + blind && point.y <= position.y + placeable.height - blind &&
            point.x >= position.x && point.x <= position.x + placeable.width
    }
}

/**
 * Places [placeable] at [position], drawn at [zIndex].
 */
fun Placeable.PlacementScope.placeRelative(placeable: Placeable, position: IntOffset, zIndex: Float) =
    placeable.placeRelative(position, zIndex)

/**
 * The drag state a child hands to its [ReorderableColumn] as parent data.
 */
interface ReorderableTargetState : ParentDataModifier {
    val isDragged: Boolean
    val hasFocus: Boolean
}

data class ReorderableTargetStateImpl(override val isDragged: Boolean, val isFocused: Boolean) : ReorderableTargetState {
    override val hasFocus: Boolean get() = isFocused

    override fun Density.modifyParentData(parentData: Any?): Any = this@ReorderableTargetStateImpl
}

/**
 * The size and origin of the dragged item and how far it was dragged; [dragPointOffset] is the
 * center of the item where it is now.
 */
class DragTargetState(
    val height: Int = 0,
    val width: Int = 0,
    private val origin: Offset = Offset.Zero,
    val dragOffset: Offset = Offset.Zero,
) {
    val dragPointOffset: Offset get() = origin + dragOffset + Offset(width / 2f, height / 2f)

    fun copy(
        height: Int = this.height,
        width: Int = this.width,
        dragPointOffset: Offset = origin,
        dragOffset: Offset = this.dragOffset,
    ) = DragTargetState(height, width, dragPointOffset, dragOffset)

    override fun equals(other: Any?): Boolean = other is DragTargetState && height == other.height &&
        width == other.width && origin == other.origin && dragOffset == other.dragOffset

    override fun hashCode(): Int = ((height * 31 + width) * 31 + origin.hashCode()) * 31 + dragOffset.hashCode()
}

/**
 * What a [ReorderableColumn] tells its children: whether dragging is on, and the calls a drag makes.
 */
interface ReorderingContext {
    val enabled: Boolean
    val dragDirection: DragDirection
    fun start(offset: Offset)
    fun drag(offset: Offset)
    fun end()
}

class ReorderingContextImpl(
    override val enabled: Boolean,
    private val onReorder: (Int, Int) -> Unit,
) : ReorderingContext {
    var fromIndex = -1
    var toIndex = -1
    var dragTargetState by mutableStateOf(DragTargetState())
    var dragTargetReorderable: Reorderable? = null
    override var dragDirection: DragDirection = DragDirection.None
        private set

    override fun start(offset: Offset) {
        fromIndex = -1
        toIndex = -1
        dragDirection = DragDirection.None
        dragTargetState = DragTargetState()
    }

    override fun drag(offset: Offset) {
        if (offset.y < 0) dragDirection = DragDirection.Up else if (offset.y > 0) dragDirection = DragDirection.Down
        dragTargetState = dragTargetState.copy(dragOffset = dragTargetState.dragOffset + offset)
    }

    override fun end() {
        if (fromIndex >= 0 && toIndex >= 0 && fromIndex != toIndex) onReorder(fromIndex, toIndex)
        fromIndex = -1
        toIndex = -1
        dragDirection = DragDirection.None
        dragTargetState = DragTargetState()
        dragTargetReorderable = null
    }
}

/**
 * Null for modifiers outside any [ReorderableColumn].
 */
val modifierLocalReorderingContext = modifierLocalOf<ReorderingContext?> { null }
