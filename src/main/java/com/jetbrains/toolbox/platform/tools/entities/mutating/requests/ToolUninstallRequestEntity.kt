/*
 * Models an uninstall request that links one ToolInfoEntity to its own ToolProgressEntity labelled
 * "Uninstalling…" and to a Status value. request, run inside a ChangeScope, creates it with status
 * PENDING. The reference flags delete the request along with its tool info, and the progress along
 * with the request.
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
 * Uninstall tool request entity.
 */
class ToolUninstallRequestEntity(override val eid: EID) : Entity {
    enum class Status {
        /** The uninstall operation is pending. */
        PENDING,

        /** The uninstall operation is in progress. */
        IN_PROGRESS,

        /** The uninstall operation completed. */
        COMPLETED
    }

    val toolInfo: ToolInfoEntity by toolInfoAttr
    private val progress: ToolProgressEntity by progressAttr
    private val status: Status by statusAttr

    companion object : EntityType<ToolUninstallRequestEntity>(ToolUninstallRequestEntity::class, ::ToolUninstallRequestEntity) {
        /**
         * UNIQUE allows one uninstall request per tool info, and CASCADE_DELETE_BY drops the
         * request when that tool info is deleted.
         */
        private val toolInfoAttr: Required<ToolInfoEntity> = requiredRef("toolInfo", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        private val progressAttr: Required<ToolProgressEntity> = requiredRef(
            "progress",
            RefFlags.CASCADE_DELETE
        )
        /**
         * Status is a plain value attribute, not a reference, and it is required, so request must
         * set it, which it does with PENDING.
         */
        private val statusAttr: Required<Status> = requiredTransient("status")

        context(_: ChangeScope)
        fun request(toolInfo: ToolInfoEntity): ToolUninstallRequestEntity = new {
            it[toolInfoAttr] = toolInfo
            it[progressAttr] = ToolProgressEntity.new(trl("Uninstalling…"))
            it[statusAttr] = Status.PENDING
        }
    }
}
