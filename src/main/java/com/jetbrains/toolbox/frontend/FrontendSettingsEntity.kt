/*
 * Stores one durable boolean that says whether a frontend process is allowed. The entity is
 * created on the first write and tagged with the toolbox storage key. Reads fall back to false
 * when no entity is found.
 */
package com.jetbrains.toolbox.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

class FrontendSettingsEntity(override val eid: EID) : Entity {
  val allowFrontendProcess: Boolean by AllowFrontendProcessAttr

  companion object : DurableEntityType<FrontendSettingsEntity>(FrontendSettingsEntity::class, ::FrontendSettingsEntity) {
    private val AllowFrontendProcessAttr = requiredValue("allowFrontendProcess", Boolean.serializer())

    context(_: ChangeScope)
    fun setAllowFrontendProcess(value: Boolean) {
      // When singleOrNull finds nothing, a new entity is built with the value already set. The set
      // call below then writes the value to either the new or the existing entity.
      val entity = singleOrNull() ?: new {
        it[AllowFrontendProcessAttr] = value
        it[Durable.storageKeyAttr] = toolboxStorageKey
      }
      set(entity, AllowFrontendProcessAttr, value)
    }

    /**
     * This read needs no ChangeScope. It returns false until setAllowFrontendProcess has created
     * the entity.
     */
    val allowFrontendProcess: Boolean get() = singleOrNull()?.allowFrontendProcess ?: false
  }
}
