/*
 * Asks for a tool to be shut down, keyed by its ToolInfoEntity, with a flag that marks the
 * shutdown as forced. request needs a ChangeScope in context and sets both required attributes
 * when it creates the entity.
 */
package com.jetbrains.toolbox.platform.tools.entities.requests

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity

class ToolShutdownRequestEntity(override val eid: EID) : Entity {

    companion object : EntityType<ToolShutdownRequestEntity>(ToolShutdownRequestEntity::class, ::ToolShutdownRequestEntity) {

        /**
         * UNIQUE allows one shutdown request per tool info, and CASCADE_DELETE_BY removes it when
         * that tool info is deleted.
         */
        private val toolInfoAttr = requiredRef<ToolInfoEntity>("toolInfo", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        private val forcedAttr = requiredTransient<Boolean>("forced")

        context(_: ChangeScope)
        /**
         * forced defaults to false, so a call such as request(toolInfo) records a shutdown that is
         * not forced.
         */
        fun request(toolInfo: ToolInfoEntity, forced: Boolean = false): ToolShutdownRequestEntity {
            return new {
                it[toolInfoAttr] = toolInfo
                it[forcedAttr] = forced
            }
        }
    }

    val toolInfo by toolInfoAttr
    val forced by forcedAttr
}
