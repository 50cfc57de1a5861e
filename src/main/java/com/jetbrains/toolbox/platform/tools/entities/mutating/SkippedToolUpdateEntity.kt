/*
 * Keeps in rhizomedb the update a user skipped for a tool. The entity holds a unique reference to
 * the tool and a version name with its build number. new and update must run inside a ChangeScope.
 * findByToolInfo and the skippedToolUpdate extension look up the single entity for a given tool.
 */
package com.jetbrains.toolbox.platform.tools.entities.mutating

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity

/**
 * The update the user chose to skip for a tool; at most one per tool.
 */
class SkippedToolUpdateEntity(override val eid: Int) : Entity {

    companion object : EntityType<SkippedToolUpdateEntity>(SkippedToolUpdateEntity::class, ::SkippedToolUpdateEntity) {
        /**
         * UNIQUE allows findByToolInfo to resolve one entity directly from its tool.
         */
        private val toolInfoAttr = requiredRef<ToolInfoEntity>("toolInfo", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        private val versionNameAttr = requiredTransient<String>("versionName")
        private val buildNumberAttr = requiredTransient<BuildNumber>("buildNumber")

        context(_: ChangeScope)
        /**
         * With at most one entity per tool, callers should check findByToolInfo first and call
         * update when an entity already exists.
         */
        fun new(toolInfo: ToolInfoEntity, versionName: String, buildNumber: BuildNumber): SkippedToolUpdateEntity = new {
            it[toolInfoAttr] = toolInfo
            it[versionNameAttr] = versionName
            it[buildNumberAttr] = buildNumber
        }

        fun findByToolInfo(toolInfo: ToolInfoEntity): SkippedToolUpdateEntity? = entity(toolInfoAttr, toolInfo)
    }

    val toolInfo: ToolInfoEntity by toolInfoAttr

    val versionName: String by versionNameAttr

    val buildNumber: BuildNumber by buildNumberAttr

    context(_: ChangeScope)
    /**
     * Both fields are written together so the version name and the build number always describe
     * the same update.
     */
    fun update(versionName: String, buildNumber: BuildNumber) {
        this[versionNameAttr] = versionName
        this[buildNumberAttr] = buildNumber
    }
}

/**
 * This is null when the tool has no skipped update.
 */
val ToolInfoEntity.skippedToolUpdate: SkippedToolUpdateEntity?
    get() = SkippedToolUpdateEntity.findByToolInfo(this)
