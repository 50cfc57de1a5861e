/*
 * Keeps a durable marker record for each window. It is keyed by a WindowId with a unique index,
 * and callers add or remove it inside a change scope.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.entity
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType

class RestoreWindowEntity(override val eid: EID) : Entity {
  val id: WindowId by _id

  companion object : DurableEntityType<RestoreWindowEntity>(RestoreWindowEntity::class, ::RestoreWindowEntity) {

    private val _id = requiredValue(
      "id",
      WindowId.serializer(),
      Indexing.UNIQUE,
    )

    context(changeScope: ChangeScope)
    /**
     * Looks up by the unique id first, so repeated calls return the same entity instead of
     * creating a second one.
     */
    fun createIfAbsent(id: WindowId): RestoreWindowEntity =
      entity(_id, id) ?: create(changeScope, id)

    context(_: ChangeScope)
    /**
     * Yields null and deletes nothing when no entity has this id.
     */
    fun deleteIfExist(id: WindowId): Unit? =
      entity(_id, id)?.let { delete(it) }

    private fun create(cs: ChangeScope, id: WindowId): RestoreWindowEntity {
      return with(cs) {
        new {
          it[_id] = id
          it[Durable.storageKeyAttr] = toolboxStorageKey
        }
      }
    }
  }
}
