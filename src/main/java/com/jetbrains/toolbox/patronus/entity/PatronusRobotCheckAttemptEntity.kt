/*
 * Stores one attempt of a check as an entity. It holds a unique string id, a reference to its
 * check flagged CASCADE_DELETE_BY, its number, its status and an optional TeamCity link. new
 * creates the attempt inside a change, and getAttemptsForCheck lists the attempts of a check
 * ordered by number.
 */
package com.jetbrains.toolbox.patronus.entity

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities

/** One run of a check; a check that is retried has several. */
class PatronusRobotCheckAttemptEntity(override val eid: Int) : Entity {
    /**
     * The companion is the EntityType: it declares the attributes and builds instances from an eid
     * with the class constructor.
     */
    companion object : EntityType<PatronusRobotCheckAttemptEntity>(PatronusRobotCheckAttemptEntity::class, ::PatronusRobotCheckAttemptEntity) {
        /**
         * Indexed as UNIQUE, so each id string belongs to at most one attempt entity.
         */
        private val idAttr: Attributes<PatronusRobotCheckAttemptEntity>.Required<String> = requiredTransient("id", Indexing.UNIQUE)
        private val checkAttr: Attributes<PatronusRobotCheckAttemptEntity>.Required<PatronusRobotCheckEntity> =
            requiredRef("check", RefFlags.CASCADE_DELETE_BY)
        private val numberAttr: Attributes<PatronusRobotCheckAttemptEntity>.Required<Int> = requiredTransient("number")
        private val statusAttr: Attributes<PatronusRobotCheckAttemptEntity>.Required<PatronusRobotCheckAttemptEntityStatus> = requiredTransient("status")
        private val teamCityUrlAttr: Attributes<PatronusRobotCheckAttemptEntity>.Optional<String> = optionalTransient("teamCityUrl")

        /** The attempts of [check], oldest first. */
        fun getAttemptsForCheck(check: PatronusRobotCheckEntity): List<PatronusRobotCheckAttemptEntity> =
            checkAttr.entities(check).sortedBy { it.number }

        /**
         * The ChangeScope context means this can only be called inside change. Every attribute is
         * given in one new block, and teamCityUrl may be null because its attribute is optional.
         */
        context(_: ChangeScope)
        fun new(check: PatronusRobotCheckEntity, id: String, number: Int, status: PatronusRobotCheckAttemptEntityStatus, teamCityUrl: String?) =
            new {
                it[idAttr] = id
                it[checkAttr] = check
                it[numberAttr] = number
                it[statusAttr] = status
                it[teamCityUrlAttr] = teamCityUrl
            }
    }

    val id: String by idAttr
    val check: PatronusRobotCheckEntity by checkAttr
    /** Counted from 0. */
    val number: Int by numberAttr
    val status: PatronusRobotCheckAttemptEntityStatus by statusAttr
    val teamCityUrl: String? by teamCityUrlAttr
}
