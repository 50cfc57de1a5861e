/*
 * Defines a durable to-do entity with required title and done attributes. The companion registers
 * them, and create builds an entity in a shared change, tagged with the toolbox storage key.
 */
package com.jetbrains.toolbox.rhizome

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.set
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.rebase.shared
import kotlinx.serialization.builtins.serializer

class KitchenSinkTodoEntity(override val eid: Int) : Entity {
  companion object: DurableEntityType<KitchenSinkTodoEntity>(KitchenSinkTodoEntity::class, ::KitchenSinkTodoEntity) {
    private val TitleAttr = requiredValue("title", String.serializer())
    private val DoneAttr = requiredValue("done", Boolean.serializer())

    context(_: ChangeScope)
    fun create(title: String, done: Boolean = false): KitchenSinkTodoEntity = shared {
      new {
        it[TitleAttr] = title
        it[DoneAttr] = done
        // Tagging with toolboxStorageKey places this entity in the leader's db.json storage.
        it[Durable.StorageKeyAttr] = toolboxStorageKey
      }
    }
  }

  val title: String by TitleAttr
  val done: Boolean by DoneAttr

  context(_: ChangeScope)
  /**
   * Changes only the done attribute and needs a ChangeScope, so it must run inside a transactor
   * change.
   */
  fun setDone(done: Boolean) {
    set(DoneAttr, done)
  }
}
