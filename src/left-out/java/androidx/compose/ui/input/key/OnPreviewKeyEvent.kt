/*
 * Counterpart to the key event element for the preview phase: the node it creates or updates holds
 * only the pre-key callback, and the regular callback is set to null. update reuses the existing
 * node in place, and equality compares only the stored callback.
 */
package androidx.compose.ui.input.key

import androidx.compose.ui.node.ModifierNodeElement

internal class OnPreviewKeyEvent(
    private val onPreviewKeyEvent: ((KeyEvent) -> Boolean)
) : ModifierNodeElement<KeyInputInputModifierNodeImpl>() {
    override fun create() = KeyInputInputModifierNodeImpl(null, onPreviewKeyEvent)

    override fun update(node: KeyInputInputModifierNodeImpl) = node.also {
        it.onPreEvent = onPreviewKeyEvent
        it.onEvent = null
    }

    override fun toString(): String =
        "OnPreviewKeyEvent(onPreviewKeyEvent=$onPreviewKeyEvent)"

    override fun hashCode(): Int = onPreviewKeyEvent.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OnPreviewKeyEvent) return false
        if (onPreviewKeyEvent != other.onPreviewKeyEvent) return false
        return true
    }
}
