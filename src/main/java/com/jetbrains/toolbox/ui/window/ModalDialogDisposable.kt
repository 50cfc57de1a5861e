/*
 * Runs the modal dialog's onClosed callback when Compose disposes the effect that returned this
 * result.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.DisposableEffectResult

import com.jetbrains.app.desktop.compose.ModalDialogInfo

class ModalDialogDisposable(
    private val info: ModalDialogInfo,
) : DisposableEffectResult {

    override fun dispose() {
        info.onClosed()
    }

}
