/*
 * Keeps the Patronus sign-in state on one entity, which setAuthState creates on the first call and
 * overwrites afterwards. PatronusUpdater reads it to decide whether to fetch.
 */
package com.jetbrains.toolbox.patronus.entity

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.patronus.PatronusAuthState

/** The one entity that holds the sign-in state of the build-check screens. */
class PatronusStateEntity(override val eid: Int) : Entity {
    companion object : EntityType<PatronusStateEntity>(PatronusStateEntity::class, ::PatronusStateEntity) {
        private val authStateAttr: Attributes<PatronusStateEntity>.Required<PatronusAuthState> = requiredTransient("authState")

        context(_: ChangeScope)
        fun setAuthState(authState: PatronusAuthState) {
            val state = singleOrNull()
            // The attribute is required, so the first state has to be given inside new rather than
            // set afterwards.
            if (state == null) new { it[authStateAttr] = authState } else state[authStateAttr] = authState
        }
    }

    val authState: PatronusAuthState by authStateAttr
}
