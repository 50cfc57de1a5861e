/*
 * Defines a durable entity that links an owner entity to a dependent one: each Retractor holds a
 * required `by` reference flagged CASCADE_DELETE_BY and a required `what` reference flagged
 * CASCADE_DELETE. cascadeDelete, called inside a ChangeScope, creates one such link per call.
 */
package com.jetbrains.toolbox.rhizome

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags

import fleet.kernel.Durable
import fleet.kernel.DurableEntityType

class Retractor(override val eid: EID) : Entity {
  companion object : DurableEntityType<Retractor>(Retractor::class, ::Retractor) {
    private val byAttr: Attributes<Retractor>.Required<Entity> = requiredRef("by", RefFlags.CASCADE_DELETE_BY)
    private val whatAttr: Attributes<Retractor>.Required<Entity> = requiredRef("what", RefFlags.CASCADE_DELETE)

    // Records that `what` is deleted together with the receiver, under the receiver's storage key.
    context(_: ChangeScope)
    fun Entity.cascadeDelete(what: Entity) {
      new {
        it[byAttr] = this@cascadeDelete
        it[whatAttr] = what
        // Copies the receiver's storage key so the Retractor is persisted under the same key as
        // its owner.
        it[Durable.storageKeyAttr] = this@cascadeDelete[Durable.storageKeyAttr]
      }
    }
  }
}
