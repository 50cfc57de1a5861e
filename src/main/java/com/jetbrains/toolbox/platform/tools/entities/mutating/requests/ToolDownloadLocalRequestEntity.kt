/*
 * Models a request to download a tool as an entity that links one ToolInfoEntity to a new
 * ToolProgressEntity labelled "Downloading…". Callers create it inside a ChangeScope through
 * request. The reference flags tie the request's lifetime to its tool info, and the progress
 * entity's lifetime to the request.
 */
package com.jetbrains.toolbox.platform.tools.entities.mutating.requests

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolProgressEntity

/**
 * A request to download a tool.
 */
class ToolDownloadLocalRequestEntity(override val eid: EID) : Entity {
    val toolInfo: ToolInfoEntity by toolInfoAttr
    private val progress: ToolProgressEntity by progressAttr

    companion object : EntityType<ToolDownloadLocalRequestEntity>(ToolDownloadLocalRequestEntity::class, ::ToolDownloadLocalRequestEntity) {
        /**
         * UNIQUE lets each ToolInfoEntity have at most one download request, and CASCADE_DELETE_BY
         * removes this request when that tool info is deleted.
         */
        private val toolInfoAttr: Required<ToolInfoEntity> = requiredRef("toolInfo", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        private val progressAttr: Required<ToolProgressEntity> = requiredRef(
            "progress",
            RefFlags.CASCADE_DELETE
        )

        context(_: ChangeScope)
        fun request(toolInfo: ToolInfoEntity): ToolDownloadLocalRequestEntity = new {
            it[toolInfoAttr] = toolInfo
            it[progressAttr] = ToolProgressEntity.new(trl("Downloading…"))
        }
    }
}
