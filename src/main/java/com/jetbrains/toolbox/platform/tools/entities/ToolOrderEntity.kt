/*
 * Keeps an integer order for a ToolInfoEntity in a separate entity. new creates it and setOrder
 * changes it, both inside a ChangeScope, while findByToolInfo and the toolOrder extension read it;
 * the UNIQUE reference allows at most one such entity per tool info.
 */
package com.jetbrains.toolbox.platform.tools.entities

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set

class ToolOrderEntity(override val eid: Int) : Entity {
    companion object: EntityType<ToolOrderEntity>(ToolOrderEntity::class, ::ToolOrderEntity) {
        private val toolInfoAttr = requiredRef<ToolInfoEntity>(
            "toolInfo",
            RefFlags.UNIQUE,
            RefFlags.CASCADE_DELETE_BY
        )

        /**
         * Marked INDEXED so the database keeps an index on order values.
         */
        private val orderAttr = requiredTransient<Int>("order", Indexing.INDEXED)

        context(_: ChangeScope)
        fun new(toolInfo: ToolInfoEntity, order: Int): ToolOrderEntity {
            return new {
                it[toolInfoAttr] = toolInfo
                it[orderAttr] = order
            }
        }

        fun findByToolInfo(toolInfo: ToolInfoEntity): ToolOrderEntity? {
            return toolInfoAttr.entity(toolInfo)
        }
    }

    val toolInfo by toolInfoAttr

    val order by orderAttr

    context(_: ChangeScope)
    fun setOrder(order: Int) {
        this[orderAttr] = order
    }
}

/**
 * Null until new has been called for this tool info.
 */
fun ToolInfoEntity.toolOrder(): ToolOrderEntity? {
    return ToolOrderEntity.findByToolInfo(this)
}
