/*
 * A durable entity type whose only attribute is a required reference to another entity, used as
 * the dialog's content. Creation needs a ChangeScope and runs inside a shared block.
 */
package com.jetbrains.toolbox.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import fleet.kernel.DurableEntityType
import fleet.kernel.rebase.shared

class FrontendDialogEntity(override val eid: EID) : Entity {
  val content: Entity by ContentAttribute

  companion object : DurableEntityType<FrontendDialogEntity>(FrontendDialogEntity::class, ::FrontendDialogEntity) {
    val ContentAttribute = requiredRef<Entity>("content")

    context(_: ChangeScope)
    fun create(content: Entity): FrontendDialogEntity = shared {
      new {
        it[ContentAttribute] = content
      }
    }
  }
}
