/*
 * Records requests to show a window as database entities, one per WindowId, and lets a consumer
 * react to them. requestShow must run inside a ChangeScope and either creates the request or
 * merges its minimized flag into the pending one. collectRequests queries the request for an id,
 * skips while none exists, and runs the handler in a scope that useEntity sets up for that entity.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.desktop.window.WindowId

import fleet.kernel.rete.collect
import fleet.kernel.rete.filterNotNullMaybe
import fleet.kernel.rete.query
import fleet.kernel.useEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.serializer

class WindowShowRequestEntity(override val eid: Int) : Entity {
  companion object : EntityType<WindowShowRequestEntity>(WindowShowRequestEntity::class, ::WindowShowRequestEntity) {

    /**
     * The unique index lets idAttribute.entity(id) find the single pending request that
     * requestShow merges into.
     */
    private val idAttribute = requiredValue("id", WindowId.serializer(), Indexing.UNIQUE)
    private val minimizedAttribute = requiredValue("minimized", Boolean.serializer())

    // A pending request stays minimized only if every request for the window asked for it.
    context(_: ChangeScope)
    fun requestShow(id: WindowId, minimized: Boolean = false): Unit {
      val existing = idAttribute.entity(id)
      if (existing != null) {
        // For example, a pending request with minimized true plus a new call with false leaves
        // false.
        existing[minimizedAttribute] = minimized && existing.minimized
      } else {
        new {
          it[idAttribute] = id
          it[minimizedAttribute] = minimized
        }
      }
    }

    suspend fun collectRequests(id: WindowId, handler: suspend CoroutineScope.() -> Unit) {
      query { idAttribute.entity(id) }
        .filterNotNullMaybe()
        .collect {
          // The handler runs in the scope that useEntity provides for this request entity.
          it.useEntity {
            handler()
          }
        }
    }
  }

  val id: WindowId by idAttribute
  val minimized: Boolean by minimizedAttribute
}
