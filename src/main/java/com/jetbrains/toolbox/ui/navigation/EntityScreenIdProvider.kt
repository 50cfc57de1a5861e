package com.jetbrains.toolbox.ui.navigation

import androidx.compose.runtime.Composable

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.toolbox.rhizome.ui.IdProvider
import com.jetbrains.toolbox.rhizome.ui.captureId

/**
 * The entity screen id provider, which is used to generate ids for entities.
 */
class EntityScreenIdProvider private constructor(
  private val entityIdProvider: IdProvider<String>,
) : IdProvider<String> by entityIdProvider {
  companion object {
    /**
     * Must be called from a composable; the id comes from the entity's eid, so eid 42 gives
     * "entity-42".
     */
    @Composable
    fun create(entity: Entity) = EntityScreenIdProvider(
      captureId {
        "entity-${entity.eid}"
      }
    )
  }
}
