/*
 * Stores the state of one installed tool as a rhizomedb entity linked to a single ToolInfoEntity,
 * with three Boolean flags. Creating the entity and changing its flags must run inside a
 * ChangeScope. Lookups go through the unique toolInfo reference, and the ToolInfoEntity extension
 * at the end wraps that lookup.
 */
package com.jetbrains.toolbox.platform.tools.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set

class InstalledToolEntity(override val eid: Int) : Entity {
    val toolInfo: ToolInfoEntity by toolInfoAttr
    val canBeUpdated: Boolean by canBeUpdatedAttr
    val isUninstallationAllowed: Boolean by isUninstallationAllowedAttr
    val isLaunchable: Boolean by isLaunchableAttr

    context(_: ChangeScope)
    /**
     * Overwrites all three flags together; the toolInfo link is set only in new and is not changed
     * here.
     */
    fun update(canBeUpdated: Boolean, isUninstallationAllowed: Boolean, isLaunchable: Boolean) {
        this[canBeUpdatedAttr] = canBeUpdated
        this[isUninstallationAllowedAttr] = isUninstallationAllowed
        this[isLaunchableAttr] = isLaunchable
    }

    companion object : EntityType<InstalledToolEntity>(InstalledToolEntity::class, ::InstalledToolEntity) {
        /**
         * UNIQUE allows at most one installed entity per ToolInfoEntity, which findByToolInfo
         * relies on; CASCADE_DELETE_BY removes this entity when that ToolInfoEntity is deleted.
         */
        private val toolInfoAttr =
            requiredRef<ToolInfoEntity>(
                "toolInfo",
                RefFlags.UNIQUE,
                RefFlags.CASCADE_DELETE_BY
            )
        private val canBeUpdatedAttr = requiredTransient<Boolean>("canBeUpdated")
        private val isUninstallationAllowedAttr = requiredTransient<Boolean>("isUninstallationAllowed")
        private val isLaunchableAttr = requiredTransient<Boolean>("isLaunchable")

        context(_: ChangeScope)
        /**
         * Assigns all four required attributes when the entity is created.
         */
        fun new(
            toolInfo: ToolInfoEntity,
            canBeUpdated: Boolean,
            isUninstallationAllowed: Boolean,
            isLaunchable: Boolean
        ): InstalledToolEntity =
            new {
                it[toolInfoAttr] = toolInfo
                it[canBeUpdatedAttr] = canBeUpdated
                it[isUninstallationAllowedAttr] = isUninstallationAllowed
                it[isLaunchableAttr] = isLaunchable
            }

        /**
         * Returns null when no installed entity references toolInfo.
         */
        fun findByToolInfo(toolInfo: ToolInfoEntity): InstalledToolEntity? =
            entity(toolInfoAttr, toolInfo)
    }
}

@Suppress("unused")
fun ToolInfoEntity.installedTool(): InstalledToolEntity? =
    InstalledToolEntity.findByToolInfo(this)
