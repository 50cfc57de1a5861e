/*
 * Asks for a tool's logs to be shown. request creates the entity in the ChangeScope that is passed
 * as a context parameter, and toolInfo reads back which tool the request concerns.
 */
package com.jetbrains.toolbox.platform.tools.entities.requests

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity

class ToolShowLogsRequestEntity(override val eid: EID) : Entity {

    companion object : EntityType<ToolShowLogsRequestEntity>(ToolShowLogsRequestEntity::class, ::ToolShowLogsRequestEntity) {

        /**
         * UNIQUE permits a single show-logs request per tool info, and CASCADE_DELETE_BY deletes
         * it along with that tool info.
         */
        private val toolInfoAttr = requiredRef<ToolInfoEntity>("toolInfo", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        context(_: ChangeScope)
        fun request(toolInfo: ToolInfoEntity): ToolShowLogsRequestEntity {
            return new {
                it[toolInfoAttr] = toolInfo
            }
        }
    }

    val toolInfo: ToolInfoEntity by toolInfoAttr
}
