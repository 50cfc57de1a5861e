/*
 * Modifier node that forwards key and pre-key events to optional callbacks; a null callback
 * returns false, so the event stays unconsumed.
 */
package androidx.compose.ui.input.key

import androidx.compose.ui.Modifier

internal class KeyInputInputModifierNodeImpl(
    var onEvent: ((KeyEvent) -> Boolean)?,
    var onPreEvent: ((KeyEvent) -> Boolean)?
) : Modifier.Node(), KeyInputModifierNode {
    override fun onKeyEvent(event: KeyEvent) = onEvent?.invoke(event) ?: false

    override fun onPreKeyEvent(event: KeyEvent) = onPreEvent?.invoke(event) ?: false
}
