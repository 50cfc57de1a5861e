/*
 * Wraps the tray manager's hide call as a plain () -> Unit callback.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.ui.services.TrayIconManager

class TrayIconHide(private val trayIconManager: TrayIconManager) : () -> Unit {

    override fun invoke() {
        trayIconManager.hide()
    }
}
