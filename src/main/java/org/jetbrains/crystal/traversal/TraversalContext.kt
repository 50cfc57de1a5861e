package org.jetbrains.crystal.traversal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

/**
 * One focusable target of a [TraversableColumn].
 */
class TraversalTargetState {
    val focusRequester = FocusRequester()
    var isFocused: Boolean = false
}

/**
 * The targets of a [TraversableColumn], in the order they joined, and the keyboard moves between
 * them; [pageSize] targets make a page.
 */
class TraversalContext(private val pageSize: Int) {
    private val targets = mutableListOf<TraversalTargetState>()

    /**
     * Changes on [reset], so that every target joins again.
     */
    var version by mutableIntStateOf(0)
        private set

    fun addTarget(target: TraversalTargetState) {
        if (target !in targets) targets += target
    }

    fun removeTarget(target: TraversalTargetState) {
        targets -= target
    }

    fun reset() {
        targets.clear()
        version++
    }

    fun home() = focus(0)
    fun end() = focus(targets.lastIndex)
    fun up() = moveBy(-1)
    fun down() = moveBy(1)
    fun pageUp() = moveBy(-pageSize)
    fun pageDown() = moveBy(pageSize)

    private fun moveBy(delta: Int) {
        val current = targets.indexOfFirst { it.isFocused }
        focus(if (current < 0) (if (delta > 0) 0 else targets.lastIndex) else current + delta)
    }

    private fun focus(index: Int) {
        if (targets.isEmpty()) return
        targets[index.coerceIn(0, targets.lastIndex)].focusRequester.requestFocus()
    }
}
