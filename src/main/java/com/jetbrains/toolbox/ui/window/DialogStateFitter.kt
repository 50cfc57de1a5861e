/*
 * Builds a WindowRect from the dialog's current position and size, passes it through fitToScreen,
 * and writes the result back into the dialog state.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.window.DialogState

import kotlinx.coroutines.CoroutineScope

internal class DialogStateFitter(
    private val state: DialogState,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val newRect: WindowRect = WindowRect(state.position, state.size)
        state.updateRect(newRect.fitToScreen())
    }

}
