/*
 * Wraps the corner styling as a suspend function over a CoroutineScope, the shape a coroutine
 * effect block takes.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.window.DialogWindowScope

import com.jetbrains.toolbox.desktop.window.setRoundedCorners

import kotlinx.coroutines.CoroutineScope

// Applies rounded corners to the dialog's AWT window.
internal class RoundedCornersSetter(
    private val dialogWindowScope: DialogWindowScope,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Reads the window when invoked, not at construction.
        setRoundedCorners(dialogWindowScope.window)
    }

}
