/*
 * Stores one robot as an entity keyed by a unique id, with its branches, times, status, link and a
 * load flag used by the screens. upsert is called in a change for each robot the server lists; it
 * creates a robot or overwrites one. getRobot finds a robot by id, and setLoadRequested toggles
 * the flag around a checks load.
 */
package com.jetbrains.toolbox.patronus.entity

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import kotlinx.datetime.Instant

/** A robot: one build of a branch that runs the checks before the branch is merged. */
class PatronusRobotEntity(override val eid: Int) : Entity {
    companion object : EntityType<PatronusRobotEntity>(PatronusRobotEntity::class, ::PatronusRobotEntity) {
        private val idAttr: Attributes<PatronusRobotEntity>.Required<String> = requiredTransient("id", Indexing.UNIQUE)
        private val nameAttr: Attributes<PatronusRobotEntity>.Required<String> = requiredTransient("name")
        private val repositoryAttr: Attributes<PatronusRobotEntity>.Required<String> = requiredTransient("repository")
        private val sourceBranchAttr: Attributes<PatronusRobotEntity>.Optional<String> = optionalTransient("sourceBranch")
        private val targetBranchAttr: Attributes<PatronusRobotEntity>.Required<String> = requiredTransient("targetBranch")
        private val startedAtAttr: Attributes<PatronusRobotEntity>.Required<Instant> = requiredTransient("startedAt")
        private val finishedAtAttr: Attributes<PatronusRobotEntity>.Optional<Instant> = optionalTransient("finishedAt")
        private val statusAttr: Attributes<PatronusRobotEntity>.Required<PatronusRobotCheckAttemptEntityStatus> = requiredTransient("status")
        private val urlAttr: Attributes<PatronusRobotEntity>.Optional<String> = optionalTransient("url")
        /**
         * The flag defaults to false, and upsert sets it only when it creates the robot. A refresh
         * therefore leaves a load that is under way flagged.
         */
        private val isLoadRequestedAttr: Attributes<PatronusRobotEntity>.Required<Boolean> = requiredTransient("isLoadRequested", default = { false })

        /**
         * Looks the robot up through the unique id index. It returns null when no robot has that
         * id, for example after updateRobots deleted it.
         */
        fun getRobot(id: String): PatronusRobotEntity? = idAttr.entity(id)

        /** Creates the robot with [id] or updates the one that is there. */
        context(_: ChangeScope)
        fun upsert(
            id: String, name: String, repository: String, sourceBranch: String?, targetBranch: String,
            startedAt: Instant, finishedAt: Instant?, status: PatronusRobotCheckAttemptEntityStatus, url: String?,
        ): PatronusRobotEntity {
            // A new robot must receive every required attribute at creation. Name, repository,
            // target branch, start time and status are therefore set here, then assigned again
            // below with the same values.
            val robot = getRobot(id) ?: new { it[idAttr] = id; it[isLoadRequestedAttr] = false; it[nameAttr] = name; it[repositoryAttr] = repository; it[targetBranchAttr] = targetBranch; it[startedAtAttr] = startedAt; it[statusAttr] = status }
            robot[nameAttr] = name
            robot[repositoryAttr] = repository
            // Optional fields are assigned on every upsert, null included, so they follow the
            // latest answer from the server.
            robot[sourceBranchAttr] = sourceBranch
            robot[targetBranchAttr] = targetBranch
            robot[startedAtAttr] = startedAt
            robot[finishedAtAttr] = finishedAt
            robot[statusAttr] = status
            robot[urlAttr] = url
            return robot
        }
    }

    val id: String by idAttr
    val name: String by nameAttr
    val repository: String by repositoryAttr
    val sourceBranch: String? by sourceBranchAttr
    val targetBranch: String by targetBranchAttr
    val startedAt: Instant by startedAtAttr
    val finishedAt: Instant? by finishedAtAttr
    val status: PatronusRobotCheckAttemptEntityStatus by statusAttr
    val url: String? by urlAttr
    /** True while the robot's checks are being loaded for its screen. */
    val isLoadRequested: Boolean by isLoadRequestedAttr

    /**
     * Callable only inside change. PatronusUiService sets the flag to true before loading a
     * robot's checks and back to false afterwards.
     */
    context(_: ChangeScope)
    fun setLoadRequested(requested: Boolean) {
        this[isLoadRequestedAttr] = requested
    }
}
