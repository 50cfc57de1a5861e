/*
 * Wraps the tray manager's show call as a plain () -> Unit callback.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.ui.services.TrayIconManager

class TrayIconShow(private val trayIconManager: TrayIconManager) : () -> Unit {

    override fun invoke() {
        trayIconManager.show()
    }

}
