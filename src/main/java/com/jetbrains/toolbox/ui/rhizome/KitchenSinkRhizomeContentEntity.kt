/*
 * Keeps one content entity in the database: getOrCreate, called within a change, returns the
 * existing KitchenSinkRhizomeContentEntity or creates it, inside the shared block.
 */
package com.jetbrains.toolbox.ui.rhizome

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity

import fleet.kernel.DurableEntityType
import fleet.kernel.rebase.shared

class KitchenSinkRhizomeContentEntity(override val eid: Int) : Entity {
    companion object : DurableEntityType<KitchenSinkRhizomeContentEntity>(
        KitchenSinkRhizomeContentEntity::class,
        ::KitchenSinkRhizomeContentEntity
    ) {
        context(_: ChangeScope)
        fun getOrCreate(): KitchenSinkRhizomeContentEntity {
            return shared {
                singleOrNull() ?: new {}
            }
        }
    }
}
