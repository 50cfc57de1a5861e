/*
 * Deletes a window's entity when the window loses focus while the modal dialog manager holds no
 * dialogs, logging the window title first.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.app.desktop.compose.ComposeModalDialogManager
import com.jetbrains.app.desktop.compose.ModalDialogInfo

import fleet.kernel.change

import kotlinx.coroutines.CoroutineScope

import org.tinylog.kotlin.Logger

// Focus-loss handling logic
internal class WindowFocusLossHandler(
    private val modalDialogManager: ComposeModalDialogManager,
    private val windowInfo: WindowInfo,
    private val windowEntity: WindowEntity,
) : suspend (CoroutineScope, Boolean, List<ModalDialogInfo>) -> Unit {

    override suspend fun invoke(scope: CoroutineScope, focused: Boolean, modals: List<ModalDialogInfo>) {
        // Both conditions must hold. For example, focused=false with one dialog open in the
        // manager does nothing.
        if (!focused && modalDialogManager.dialogs.isEmpty()) {
            Logger.debug("Window ${windowInfo.title} is closing because of lost focus")
            // The deletion is made inside a change block, and the log line above reports it as the
            // window closing.
            change {
                delete(windowEntity)
            }
        }
    }
}
