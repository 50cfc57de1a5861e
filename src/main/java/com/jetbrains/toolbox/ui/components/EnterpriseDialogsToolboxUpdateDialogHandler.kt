/*
 * Pointer input handler whose body returns at once, so it reacts to no pointer events wherever it
 * is attached.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object EnterpriseDialogsToolboxUpdateDialogHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // do nothing
    }
}
