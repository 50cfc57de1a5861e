/*
 * Element that creates or updates a KeyInputInputModifierNodeImpl holding only the key event
 * callback, and clears any preview callback on update. Equality and hashing depend only on that
 * callback, so two elements built with the same lambda instance compare equal.
 */
package androidx.compose.ui.input.key

import androidx.compose.ui.node.ModifierNodeElement

internal class OnKeyEventElement(private val onKeyEvent: ((KeyEvent) -> Boolean)) :
    ModifierNodeElement<KeyInputInputModifierNodeImpl>() {
    override fun create() = KeyInputInputModifierNodeImpl(onKeyEvent, null)

    override fun update(node: KeyInputInputModifierNodeImpl) = node.also {
        it.onEvent = onKeyEvent
        it.onPreEvent = null
    }

    override fun toString(): String = "OnKeyEventElement(onKeyEvent=$onKeyEvent)"
    override fun hashCode(): Int = onKeyEvent.hashCode()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OnKeyEventElement) return false
        if (onKeyEvent != other.onKeyEvent) return false
        return true
    }
}
