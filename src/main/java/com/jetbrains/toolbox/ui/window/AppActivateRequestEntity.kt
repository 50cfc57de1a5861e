/*
 * Records an app activation request by creating a new AppActivateRequestEntity inside a database
 * change, then suspends the caller until the main window or tray widget is visible and not
 * minimized.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.change
import fleet.kernel.waitForNotNull

class AppActivateRequestEntity(override val eid: EID) : Entity {
    companion object : EntityType<AppActivateRequestEntity>(AppActivateRequestEntity::class, ::AppActivateRequestEntity) {
        suspend fun activateApp(): AppActivateRequestEntity = change { new() }
    }
}

suspend fun activateAppAndWait()  {
    AppActivateRequestEntity.activateApp()

    // Either of the two windows satisfies the wait, so activation counts as done when the tray
    // widget alone is shown.
    waitForNotNull {
        WindowEntity.all().firstOrNull {
            (it.id == KnownWindowIds.mainWindow || it.id == KnownWindowIds.trayWidget) && it.isVisible && !it.state.isMinimized
        }
    }
}
