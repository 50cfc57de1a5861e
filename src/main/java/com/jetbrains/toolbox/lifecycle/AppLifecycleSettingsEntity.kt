/*
 * Durable rhizome entity that holds one boolean lifecycle setting. The companion treats the entity
 * as a singleton: the getter reads the single instance if there is one, and the setter creates
 * that instance on first write, then updates it.
 */
package com.jetbrains.toolbox.lifecycle

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

class AppLifecycleSettingsEntity(override val eid: Int) : Entity {

    val allowUiToDaemonTransition by allowUiToDaemonTransitionAttr

    companion object : DurableEntityType<AppLifecycleSettingsEntity>(
        AppLifecycleSettingsEntity::class, ::AppLifecycleSettingsEntity
    ) {
        private val allowUiToDaemonTransitionAttr =
            requiredValue("allowUiToDaemonTransition", Boolean.serializer())

        /**
         * Falls back to false when no entity exists yet. For example, on a fresh store this
         * returns false until the setter runs.
         */
        val allowUiToDaemonTransition: Boolean
            get() = singleOrNull()?.allowUiToDaemonTransition ?: false

        // Creates the settings entity on first use, then stores the value
        context(_: ChangeScope)
        fun setAllowUiToDaemonTransition(allowUiToDaemonTransition: Boolean) {
            val selector = singleOrNull() ?: new {
                // The attribute is declared with requiredValue, so a new entity is given its value
                // when it is created.
                it[allowUiToDaemonTransitionAttr] = allowUiToDaemonTransition
                it[Durable.storageKeyAttr] = toolboxStorageKey
            }
            // Runs for both a new and an existing entity, so the passed value is always the one
            // stored.
            selector[allowUiToDaemonTransitionAttr] = allowUiToDaemonTransition
        }
    }
}
