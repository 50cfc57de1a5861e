@file:JvmName("AppActivateRequestEntityKt")

package com.jetbrains.toolbox.ui.window

import fleet.kernel.waitForNotNull

suspend fun activateAppAndWait()  {
    AppActivateRequestEntity.activateApp()

    // Suspends until the main window or tray widget is visible and not minimized.
    waitForNotNull {
        WindowEntity.all().firstOrNull {
            (it.id == KnownWindowIds.mainWindow || it.id == KnownWindowIds.trayWidget) && it.isVisible && !it.state.isMinimized
        }
    }
}
