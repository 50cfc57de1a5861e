/*
 * Models an install request that pairs one ToolInfoEntity with a ToolProgressEntity. Callers
 * supply the progress at creation and can replace it later through setProgress. Writes need a
 * ChangeScope. findByToolInfo and the toolInstallRequest extension read back the single request
 * for a tool info, which relies on the unique reference.
 */
package com.jetbrains.toolbox.platform.tools.entities.mutating.requests

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolProgressEntity

/**
 * A request entity for installation of a tool.
 *
 * The request tracks the progress of the operation.
 */
class ToolInstallRequestEntity(override val eid: EID) : Entity {
    val toolInfo: ToolInfoEntity by toolInfoAttr
    val progress: ToolProgressEntity by progressAttr

    context(_: ChangeScope)
    /**
     * The attribute is required, so progress can only be swapped for another entity, never
     * cleared.
     */
    fun setProgress(progress: ToolProgressEntity) {
        set(progressAttr, progress)
    }

    companion object : EntityType<ToolInstallRequestEntity>(ToolInstallRequestEntity::class, ::ToolInstallRequestEntity) {
        private val toolInfoAttr: Required<ToolInfoEntity> = requiredRef("toolInfo", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        private val progressAttr: Required<ToolProgressEntity> = requiredRef(
            "progress",
            RefFlags.CASCADE_DELETE
        )

        context(_: ChangeScope)
        fun new(toolInfo: ToolInfoEntity, progress: ToolProgressEntity): ToolInstallRequestEntity = new {
            it[toolInfoAttr] = toolInfo
            it[progressAttr] = progress
        }

        /**
         * Returns null when no install request references the tool info. The UNIQUE flag on
         * toolInfoAttr means at most one can match.
         */
        fun findByToolInfo(toolInfo: ToolInfoEntity): ToolInstallRequestEntity? = toolInfoAttr.entity(toolInfo)
    }
}

fun ToolInfoEntity.toolInstallRequest(): ToolInstallRequestEntity? = ToolInstallRequestEntity.findByToolInfo(this)
