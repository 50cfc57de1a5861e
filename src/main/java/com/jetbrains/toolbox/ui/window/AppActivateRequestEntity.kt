package com.jetbrains.toolbox.ui.window

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.change

class AppActivateRequestEntity(override val eid: EID) : Entity {
    companion object : EntityType<AppActivateRequestEntity>(AppActivateRequestEntity::class, ::AppActivateRequestEntity) {
        /**
         * Each call commits a new request entity; repeated calls are not merged here.
         */
        suspend fun activateApp(): AppActivateRequestEntity = change { new() }
    }
}
