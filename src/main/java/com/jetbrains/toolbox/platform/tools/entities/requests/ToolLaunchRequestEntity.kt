/*
 * Records a launch request for one tool, keyed by its ToolInfoEntity, with a LAUNCHING, RUNNING or
 * ERROR status. A caller creates it with new inside a ChangeScope and changes the status later
 * with updateStatus. It is found again through findByToolInfo or the toolLaunchRequest extension.
 */
package com.jetbrains.toolbox.platform.tools.entities.requests

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity

class ToolLaunchRequestEntity(override val eid: EID) : Entity {

    companion object : EntityType<ToolLaunchRequestEntity>(ToolLaunchRequestEntity::class, ::ToolLaunchRequestEntity) {

        /**
         * UNIQUE allows at most one launch request per tool info, so findByToolInfo returns a
         * single entity or null. CASCADE_DELETE_BY removes the request when that tool info is
         * deleted.
         */
        private val toolInfoAttr = requiredRef<ToolInfoEntity>("toolInfo", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
        private val statusAttr = requiredTransient<Status>("status")

        fun new(scope: ChangeScope, toolInfo: ToolInfoEntity, status: Status): ToolLaunchRequestEntity {
            return scope.new {
                it[ToolLaunchRequestEntity.toolInfoAttr] = toolInfo
                it[statusAttr] = status
            }
        }

        fun findByToolInfo(toolInfo: ToolInfoEntity): ToolLaunchRequestEntity? {
            return toolInfoAttr entity toolInfo
        }
    }

    enum class Status {
        LAUNCHING,
        RUNNING,
        ERROR
    }

    private val toolInfo: ToolInfoEntity by toolInfoAttr
    val status: Status by statusAttr

    fun updateStatus(scope: ChangeScope, status: Status) {
        with(scope) {
            // Inside with(scope), plain this refers to the scope, so the entity receiver is named
            // explicitly.
            this@ToolLaunchRequestEntity[statusAttr] = status
        }
    }
}

fun ToolInfoEntity.toolLaunchRequest(): ToolLaunchRequestEntity? {
    return ToolLaunchRequestEntity.findByToolInfo(this)
}
