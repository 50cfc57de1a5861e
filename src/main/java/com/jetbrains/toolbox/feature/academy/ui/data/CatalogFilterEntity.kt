/*
 * Keeps the catalog filter in an entity, with one read and several updates that need a change
 * scope. Each update gets the entity through currentState, creating it if needed, then swaps in a
 * changed copy of the immutable CatalogFilter. Fields the update does not name keep their values.
 */
package com.jetbrains.toolbox.feature.academy.ui.data

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.set

// maintains the state of the catalog screen filter
class CatalogFilterEntity(override val eid: Int) : Entity {
  val catalogFilter: CatalogFilter by catalogFilterAttr

  companion object : EntityType<CatalogFilterEntity>(CatalogFilterEntity::class, ::CatalogFilterEntity) {
    private val catalogFilterAttr = requiredTransient<CatalogFilter>("catalogFilter")

    /**
     * Works outside a change scope and returns the defaults until the first update creates the
     * entity.
     */
    fun catalogFilter(): CatalogFilter =
      singleOrNull()?.catalogFilter ?: CatalogFilter()

    context(_: ChangeScope)
    /**
     * The new entity starts with a default filter, so the required attribute has a value before
     * any update reads it.
     */
    private fun currentState(): CatalogFilterEntity =
      singleOrNull() ?: new {
        it[catalogFilterAttr] = CatalogFilter()
      }

    context(_: ChangeScope)
    fun toggleBeginnerFriendly(
      newValue: Boolean,
    ) {
      val currentState = currentState()
      currentState[catalogFilterAttr] = currentState.catalogFilter.copy(isBeginnerFriendly = newValue)
    }

    context(_: ChangeScope)
    fun toggleByJetBrainsAcademy(
      newValue: Boolean,
    ) {
      val currentState = currentState()
      currentState[catalogFilterAttr] = currentState.catalogFilter.copy(isByJetBrainsAcademy = newValue)
    }

    context(_: ChangeScope)
    fun setTag(
      tag: Tag?,
    ) {
      val currentState = currentState()
      currentState[catalogFilterAttr] = currentState.catalogFilter.copy(tag = tag)
    }

    context(_: ChangeScope)
    fun reset() {
      val currentState = currentState()
      // Sets every criterion back to its default, after which matches accepts all courses.
      currentState[catalogFilterAttr] = CatalogFilter()
    }
  }
}
