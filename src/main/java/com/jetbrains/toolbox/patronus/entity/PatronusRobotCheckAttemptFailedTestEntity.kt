/*
 * Stores one failed test of a check attempt. It holds a reference to the attempt, a copy of the
 * attempt's id, the test name and optional exception text. new fills all four inside a change, and
 * getFailedTestForAttempt finds tests by the copied id.
 */
package com.jetbrains.toolbox.patronus.entity

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities

/** A test that failed in one attempt of a check, with what it threw. */
class PatronusRobotCheckAttemptFailedTestEntity(override val eid: Int) : Entity {
    companion object : EntityType<PatronusRobotCheckAttemptFailedTestEntity>(
        PatronusRobotCheckAttemptFailedTestEntity::class, ::PatronusRobotCheckAttemptFailedTestEntity
    ) {
        private val attemptAttr: Attributes<PatronusRobotCheckAttemptFailedTestEntity>.Required<PatronusRobotCheckAttemptEntity> =
            requiredRef("attempt", RefFlags.CASCADE_DELETE_BY)
        /**
         * A copy of attempt.id, indexed so that readers can find failed tests from an attempt id
         * string without holding the attempt entity. It is set only in new.
         */
        private val attemptIdAttr: Attributes<PatronusRobotCheckAttemptFailedTestEntity>.Required<String> = requiredTransient("attemptId", Indexing.INDEXED)
        private val nameAttr: Attributes<PatronusRobotCheckAttemptFailedTestEntity>.Required<String> = requiredTransient("name")
        private val exceptionAttr: Attributes<PatronusRobotCheckAttemptFailedTestEntity>.Optional<String> = optionalTransient("exception")

        /**
         * Results are sorted by test name, not by the order the server sent them.
         */
        fun getFailedTestForAttempt(attemptId: String): List<PatronusRobotCheckAttemptFailedTestEntity> =
            attemptIdAttr.entities(attemptId).sortedBy { it.name }

        /**
         * Callable only inside change. Both the reference and the id copy are taken from the same
         * attempt, so they always agree at creation.
         */
        context(_: ChangeScope)
        fun new(attempt: PatronusRobotCheckAttemptEntity, name: String, exception: String?) = new {
            it[attemptAttr] = attempt
            it[attemptIdAttr] = attempt.id
            it[nameAttr] = name
            it[exceptionAttr] = exception
        }
    }

    val attempt: PatronusRobotCheckAttemptEntity by attemptAttr
    val name: String by nameAttr
    /** The failure message and stack trace, when the server sent one. */
    val exception: String? by exceptionAttr
}
