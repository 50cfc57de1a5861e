/*
 * Runs detectDown in the pointer scope and, from its callback, replaces the shared tooltip text
 * with the copied message, so anything reading that state sees the new text.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TooltipPointerHandler(
    private val copiedTooltipText: String,
    private val tooltipText: MutableState<String>,
) : PointerInputEventHandler {
    override suspend fun invoke(scope: PointerInputScope): Unit = scope.detectDown {
        tooltipText.value = copiedTooltipText
    }
}
