/*
 * Keeps each window's saved Compose UI state in a transient database entity so the state can be
 * restored when that window's content is composed again. The composable seeds a
 * SaveableStateRegistry from the entity's stored map and provides it to the content. When it
 * leaves composition, it writes the registry's snapshot back, creating the entity if it is
 * missing.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.material.SwipeableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.rhizome.ui.changeDatabase

class WindowTransientStateEntity(override val eid: EID) : Entity {
    val id: WindowId by idAttr
    val saveableMap: Map<String, List<Any?>> by saveableMapAttr

    context(_: ChangeScope)
    fun setSaveableMap(map: Map<String, List<Any?>>) {
        set(saveableMapAttr, map)
    }

    companion object : EntityType<WindowTransientStateEntity>(
        WindowTransientStateEntity::class,
        ::WindowTransientStateEntity
    ) {
        /**
         * The id is indexed as unique, so a lookup by window id matches at most one entity, and
         * getOrCreate relies on this.
         */
        private val idAttr = requiredTransient<WindowId>("id", Indexing.UNIQUE)
        private val saveableMapAttr = requiredTransient<Map<String, List<Any?>>>("saveableMap")

        context(_: ChangeScope)
        fun getOrCreate(id: WindowId): WindowTransientStateEntity {
            return getOrNull(id) ?: new_ {
                it.set(idAttr, id)
                // saveableMap is required, so a new entity must start with an empty map.
                it.set(saveableMapAttr, emptyMap())
            }
        }

        fun getOrNull(id: WindowId): WindowTransientStateEntity? = idAttr.entity(id)
        /**
         * Returns an empty map when no entity exists yet, such as the first time a window is
         * shown.
         */
        fun loadState(id: WindowId): Map<String, List<Any?>> = getOrNull(id)?.saveableMap ?: emptyMap()
    }
}

@Composable
fun WithRhizomeSaveableStateRegistry(
    id: WindowId,
    vararg extraLocals: ProvidedValue<*>,
    content: @Composable () -> Unit
) {
    // remember makes the stored map load once, on first composition, and keeps one registry for
    // this call site.
    val registry = remember {
        SaveableStateRegistry(
            restoredValues = WindowTransientStateEntity.loadState(id),
            // swipeable states are not persisted
            canBeSaved = { it !is SwipeableState<*> }
        )
    }
    val saveState = changeDatabase {
        WindowTransientStateEntity.getOrCreate(id)
            .setSaveableMap(registry.performSave())
    }
    CompositionLocalProvider(LocalSaveableStateRegistry provides registry, *extraLocals, content = content)

    // The key never changes, so disposal runs only when this composable leaves composition, and
    // the snapshot is saved then.
    DisposableEffect(registry) {
        onDispose(saveState)
    }
}
