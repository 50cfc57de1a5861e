/*
 * Keeps in rhizomedb the earlier version a tool can roll back to. The entity holds a unique
 * reference to the tool and a version name. Creating one requires a ChangeScope. findByToolInfo
 * and the toolDowngrade extension return the single entity for a given tool, or null.
 */
package com.jetbrains.toolbox.platform.tools.entities.mutating

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity

/**
 * The earlier version a tool can be rolled back to; at most one per tool.
 */
class ToolDowngradeEntity(override val eid: Int) : Entity {

    companion object : EntityType<ToolDowngradeEntity>(ToolDowngradeEntity::class, ::ToolDowngradeEntity) {
        /**
         * UNIQUE allows findByToolInfo to resolve one entity directly from its tool.
         */
        private val toolInfoAttr = requiredRef<ToolInfoEntity>("toolInfo", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        private val versionNameAttr = requiredTransient<String>("versionName")

        context(_: ChangeScope)
        /**
         * No update method exists, so the version name is set only when the entity is created.
         */
        fun new(toolInfo: ToolInfoEntity, versionName: String): ToolDowngradeEntity = new {
            it[toolInfoAttr] = toolInfo
            it[versionNameAttr] = versionName
        }

        fun findByToolInfo(toolInfo: ToolInfoEntity): ToolDowngradeEntity? = entity(toolInfoAttr, toolInfo)
    }

    val toolInfo: ToolInfoEntity by toolInfoAttr

    val versionName: String by versionNameAttr
}

/**
 * This is null when no downgrade is recorded for the tool.
 */
val ToolInfoEntity.toolDowngrade: ToolDowngradeEntity?
    get() = ToolDowngradeEntity.findByToolInfo(this)
