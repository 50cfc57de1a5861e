/*
 * Marks an installed tool as waiting for a restart and records why, as a rhizomedb entity that
 * references one InstalledToolEntity. Creating it and changing its reason need a ChangeScope,
 * while findByInstalledTool reads it back through that reference. Reason supplies fixed restart
 * causes, each with a localizable description.
 */
package com.jetbrains.toolbox.platform.tools.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl

class PendingToolRestartEntity(override val eid: Int) : Entity {
    val installedTool: InstalledToolEntity by installedToolAttr
    val reason: Reason by reasonAttr

    context(_: ChangeScope)
    /**
     * Only the reason can change here; the tool reference is set once in new.
     */
    fun updateReason(reason: Reason) {
        this[reasonAttr] = reason
    }

    companion object : EntityType<PendingToolRestartEntity>(
        PendingToolRestartEntity::class,
        ::PendingToolRestartEntity
    ) {
        /**
         * UNIQUE keeps at most one pending restart per installed tool; CASCADE_DELETE_BY drops it
         * when that InstalledToolEntity is deleted.
         */
        private val installedToolAttr =
            requiredRef<InstalledToolEntity>(
                "installedTool",
                RefFlags.UNIQUE,
                RefFlags.CASCADE_DELETE_BY
            )
        private val reasonAttr = requiredTransient<Reason>("reason")

        context(_: ChangeScope)
        fun new(installedTool: InstalledToolEntity, reason: Reason): PendingToolRestartEntity {
            return new {
                it[installedToolAttr] = installedTool
                it[reasonAttr] = reason
            }
        }

        fun findByInstalledTool(installedTool: InstalledToolEntity): PendingToolRestartEntity? {
            return entity(installedToolAttr, installedTool)
        }
    }

    /**
     * kind is private, so callers tell reasons apart by comparing them with the companion
     * constants; data-class equality checks both kind and description.
     */
    data class Reason(private val kind: String, val description: LocalizableString) {
        companion object {
            val UpdateReady = Reason("updateReady", trl("Restart to update"))
            val ConfigurationUpdate = Reason("configurationUpdate", trl("Restart to apply"))
            val ForceConfigurationUpdate = Reason("forceConfigurationUpdate", trl("Force restart"))
            val ContinueUpdate = Reason("continueUpdate", trl("Continue update"))
        }
    }
}
