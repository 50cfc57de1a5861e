/*
 * Stores the main sidebar's display mode and optional width in one durable shared database entity,
 * and its companion functions change them inside a ChangeScope. Each setter and toggle first calls
 * ensureState, so the entity is created on the first write and every write lands on that single
 * instance.
 */
package com.jetbrains.toolbox.ui.layout

import androidx.compose.ui.unit.Dp
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.get
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import com.jetbrains.toolbox.ui.layout.models.SidebarMode
import com.jetbrains.toolbox.ui.rhizome.serialization.DpSerializer
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.rebase.shared
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.serializer

class MainSidebarStateEntity(override val eid: EID) : Entity {
    val mode: SidebarMode by ModeAttr

    val width: Dp? by WidthAttr

    companion object : DurableEntityType<MainSidebarStateEntity>(
        MainSidebarStateEntity::class,
        ::MainSidebarStateEntity
    ) {
        /**
         * The lambda supplies SidebarMode.default for an entity that has no stored mode, so
         * reading mode always yields a value.
         */
        @OptIn(InternalSerializationApi::class)
        private val ModeAttr = requiredValue("mode", SidebarMode::class.serializer()) { SidebarMode.default }
        /**
         * Width has no default, so the width property reads null until setWidth has run once.
         */
        private val WidthAttr = optionalValue("width", DpSerializer)

        // Returns the single shared state entity, creating it on first use.
        context(_: ChangeScope)
        fun ensureState(): MainSidebarStateEntity {
            return singleOrNull() ?: shared {
                new {
                    // Tags the new entity with the toolbox storage key so the Durable layer keeps
                    // it under that key.
                    it[Durable.storageKeyAttr] = toolboxStorageKey
                }
            }
        }

        context(_: ChangeScope)
        fun setState(state: SidebarMode) {
            ensureState()[ModeAttr] = state
        }

        context(_: ChangeScope)
        fun setWidth(width: Dp) {
            ensureState()[WidthAttr] = width
        }

        context(_: ChangeScope)
        /**
         * Full becomes Compact, while Compact or Hidden becomes Full, so this toggle never
         * produces Hidden.
         */
        fun toggleState() {
            val currentState = ensureState()[ModeAttr]
            // The when is an expression over SidebarMode, so it must cover every mode and a new
            // mode needs a target here before the code compiles.
            val newState = when (currentState) {
                SidebarMode.Full -> {
                    SidebarMode.Compact
                }

                SidebarMode.Compact, SidebarMode.Hidden -> {
                    SidebarMode.Full
                }
            }
            setState(newState)
        }

        context(_: ChangeScope)
        /**
         * Hidden becomes Compact and either visible mode becomes Hidden, so repeated calls
         * starting from Full go Full, Hidden, Compact, Hidden.
         */
        fun toggleCompactState() {
            val currentState = ensureState()[ModeAttr]
            val newState = when (currentState) {
                SidebarMode.Hidden -> SidebarMode.Compact
                SidebarMode.Full, SidebarMode.Compact -> SidebarMode.Hidden
            }
            setState(newState)
        }
    }
}
