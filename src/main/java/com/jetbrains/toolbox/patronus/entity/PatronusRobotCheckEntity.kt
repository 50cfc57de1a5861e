/*
 * Stores one check of a robot as an entity. It holds a unique id, a reference to the robot flagged
 * CASCADE_DELETE_BY, a name and a status. replace writes a check inside a change, and
 * getChecksForRobot lists the checks of a robot by name.
 */
package com.jetbrains.toolbox.patronus.entity

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity

/** One check a robot runs, such as a test configuration. */
class PatronusRobotCheckEntity(override val eid: Int) : Entity {
    companion object : EntityType<PatronusRobotCheckEntity>(PatronusRobotCheckEntity::class, ::PatronusRobotCheckEntity) {
        private val idAttr: Attributes<PatronusRobotCheckEntity>.Required<String> = requiredTransient("id", Indexing.UNIQUE)
        private val robotAttr: Attributes<PatronusRobotCheckEntity>.Required<PatronusRobotEntity> =
            requiredRef("robot", RefFlags.CASCADE_DELETE_BY)
        private val nameAttr: Attributes<PatronusRobotCheckEntity>.Required<String> = requiredTransient("name")
        private val statusAttr: Attributes<PatronusRobotCheckEntity>.Required<PatronusRobotCheckAttemptEntityStatus> = requiredTransient("status")

        /**
         * Resolves the robot by id first, so an unknown robot id gives an empty list.
         */
        fun getChecksForRobot(robotId: String): List<PatronusRobotCheckEntity> =
            PatronusRobotEntity.getRobot(robotId)?.let { robot -> robotAttr.entities(robot).sortedBy { it.name } } ?: emptyList()

        context(_: ChangeScope)
        fun replace(robot: PatronusRobotEntity, id: String, name: String, status: PatronusRobotCheckAttemptEntityStatus): PatronusRobotCheckEntity {
            // Any existing check with the same id is deleted first, even one that belongs to
            // another robot, so the unique index holds only the new entity. The returned entity is
            // always freshly created.
            idAttr.entity(id)?.let { delete(it) }
            return new {
                it[idAttr] = id
                it[robotAttr] = robot
                it[nameAttr] = name
                it[statusAttr] = status
            }
        }
    }

    val id: String by idAttr
    val robot: PatronusRobotEntity by robotAttr
    val name: String by nameAttr
    val status: PatronusRobotCheckAttemptEntityStatus by statusAttr
}
