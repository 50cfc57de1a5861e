/*
 * Holds the main sidebar's display mode and optional width in one durable entity tagged with
 * toolboxStorageKey. Every setter and toggle goes through ensureState first, so callers never have
 * to create the entity themselves. All of these calls need a ChangeScope. Mode falls back to
 * SidebarMode.default until it is set, and width stays null until setWidth runs.
 */
package com.jetbrains.toolbox.ui.sidebar

import androidx.compose.ui.unit.Dp
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.getRequired
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import com.jetbrains.toolbox.ui.rhizome.serialization.DpSerializer
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.rebase.shared
import kotlinx.serialization.serializer

public class MainSidebarStateEntity(override val eid: EID) : Entity {
    public val mode: SidebarMode by ModeAttr

    /**
     * Null until setWidth is called, so readers must supply their own fallback width.
     */
    public val width: Dp? by WidthAttr

    public companion object : DurableEntityType<MainSidebarStateEntity>(
        MainSidebarStateEntity::class,
        ::MainSidebarStateEntity
    ) {
        /**
         * The default lambda gives mode a value even on an entity that was created without one,
         * which is why the toggles can read it with getRequired.
         */
        private val ModeAttr: Required<SidebarMode> =
            requiredValue("mode", serializer<SidebarMode>(), default = { SidebarMode.default })

        private val WidthAttr: Optional<Dp> =
            optionalValue("width", DpSerializer)

        // Creates the shared singleton state entity on first access
        context(_: ChangeScope)
        /**
         * Creation is wrapped in shared, and the entity gets Durable.storageKeyAttr so that it is
         * stored under toolboxStorageKey.
         */
        public fun ensureState(): MainSidebarStateEntity {
            return singleOrNull() ?: shared {
                MainSidebarStateEntity.new {
                    it.set(Durable.storageKeyAttr, toolboxStorageKey)
                }
            }
        }

        context(_: ChangeScope)
        /**
         * Overwrites the mode, creating the entity first if it does not exist yet.
         */
        public fun setState(state: SidebarMode) {
            set(ensureState(), MainSidebarStateEntity.ModeAttr, state)
        }

        context(_: ChangeScope)
        public fun setWidth(width: Dp) {
            set(ensureState(), MainSidebarStateEntity.WidthAttr, width)
        }

        context(_: ChangeScope)
        /**
         * Hidden and Compact both become Full, and Full becomes Compact, so this toggle never
         * produces Hidden; for example Full → Compact → Full.
         */
        public fun toggleState() {
            var newState: SidebarMode
            val currentState: SidebarMode = ensureState().getRequired(MainSidebarStateEntity.ModeAttr)
            val mode = when (currentState) {
                SidebarMode.Hidden -> SidebarMode.Full

                SidebarMode.Compact -> SidebarMode.Full

                SidebarMode.Full -> SidebarMode.Compact

            }
            newState = mode
            setState(newState)
        }

        context(_: ChangeScope)
        /**
         * Hidden becomes Compact, while Compact and Full both become Hidden; for example Full →
         * Hidden → Compact.
         */
        public fun toggleCompactState() {
            var newState: SidebarMode
            val currentState: SidebarMode = ensureState().getRequired(MainSidebarStateEntity.ModeAttr)
            val mode = when (currentState) {
                SidebarMode.Hidden -> SidebarMode.Compact

                SidebarMode.Compact -> SidebarMode.Hidden

                SidebarMode.Full -> SidebarMode.Hidden

            }
            newState = mode
            setState(newState)
        }
    }
}
