package com.jetbrains.toolbox.feature.academy.entity

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.toolbox.tools.model.ProjectId

/** The learner's progress in a course: the project the course was opened as, and its solved tasks. */
data class CourseProjectData(
  val projectId: ProjectId,
  val tasksSolved: Int,
  val tasksTotal: Int,
)

/** Every task of the course is solved. */
val CourseProjectData.isCompleted: Boolean get() = tasksTotal > 0 && tasksSolved >= tasksTotal

/** The learner's project of a course, by the course's id. */
class CourseProjectEntity(override val eid: EID) : Entity {
  val courseProjectData: CourseProjectData by courseProjectDataAttr

  companion object : EntityType<CourseProjectEntity>(CourseProjectEntity::class, ::CourseProjectEntity) {
    private val externalIdAttr = requiredTransient<String>("externalId", Indexing.UNIQUE)
    private val courseProjectDataAttr = requiredTransient<CourseProjectData>("courseProjectData")

    fun courseProject(externalId: String): CourseProjectEntity? = externalIdAttr.entity(externalId)
  }
}
