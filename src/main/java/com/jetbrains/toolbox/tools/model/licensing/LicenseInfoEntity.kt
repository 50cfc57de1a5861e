/*
 * Holds one LicenseInfo as a serialized, required value on an entity kept in the toolbox durable
 * storage. Create it with new() and replace its value with setInfo(); both must run inside a
 * ChangeScope.
 */
package com.jetbrains.toolbox.tools.model.licensing

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType

class LicenseInfoEntity(override val eid: Int) : Entity {
  val info: LicenseInfo by infoAttribute

  context(_: ChangeScope)
  fun setInfo(info: LicenseInfo) {
    this[infoAttribute] = info
  }

  companion object : DurableEntityType<LicenseInfoEntity>(LicenseInfoEntity::class, ::LicenseInfoEntity) {
    /**
     * The value is written and read through LicenseInfo.serializer(), so every stored
     * implementation must be serializable.
     */
    private val infoAttribute = requiredValue("info", LicenseInfo.serializer())

    /** Creates the entity in the toolbox durable storage. */
    context(_: ChangeScope)
    fun new(info: LicenseInfo): LicenseInfoEntity = new {
      it[infoAttribute] = info
      // Tagging the entity with the toolbox storage key decides which durable store keeps it.
      it[Durable.StorageKeyAttr] = toolboxStorageKey
    }
  }
}
