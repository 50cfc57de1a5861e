/*
 * Declares a Rhizome entity type for named lifecycle items, holding an indexed name and an
 * auto-restart flag as required transient attributes. Items are created inside a ChangeScope, and
 * createIfDoesNotExist looks items up by name before it creates one.
 */
package com.jetbrains.toolbox.lifecycle

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities

/**
 * An app-specific entity stored in Rhizome, with its attributes declared by hand.
 */
class AppLifecycleItemEntity(
  override val eid: Int,
) : Entity {
  /**
   * The name of this item, used to look it up with [findByName].
   */
  val name: String by nameAttr

  /**
   * Set to false when the caller of new or createIfDoesNotExist leaves it out.
   */
  val preventsAutoRestart: Boolean by preventsAutoRestartAttr

  companion object : EntityType<AppLifecycleItemEntity>(AppLifecycleItemEntity::class, ::AppLifecycleItemEntity) {
    /**
     * Indexed so that findByName can query entities by the name's value.
     */
    private val nameAttr: Attributes<AppLifecycleItemEntity>.Required<String> = this.requiredTransient("name", Indexing.INDEXED)

    private val preventsAutoRestartAttr: Attributes<AppLifecycleItemEntity>.Required<Boolean> = this.requiredTransient("preventsAutoRestart")

    context(_: ChangeScope)
    fun new(name: String, preventsAutoRestart: Boolean = false): AppLifecycleItemEntity {
      return new {
        it[nameAttr] = name
        it[preventsAutoRestartAttr] = preventsAutoRestart
      }
    }

    context(_: ChangeScope)
    /**
     * Returns null, not the existing item, when at least one item with this name is already
     * present.
     */
    fun createIfDoesNotExist(name: String, preventsAutoRestart: Boolean = false): AppLifecycleItemEntity? {
      val existingItems = findByName(name)
      return if (existingItems.isEmpty()) {
        new(name, preventsAutoRestart)
      } else {
        null
      }
    }

    /**
     * Returns an empty set when no item has this name, and may hold several items if more than one
     * was created with it.
     */
    fun findByName(name: String): Set<AppLifecycleItemEntity> {
      return entities(nameAttr, name)
    }
  }
}
