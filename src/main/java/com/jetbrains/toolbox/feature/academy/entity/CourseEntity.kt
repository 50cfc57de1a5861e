package com.jetbrains.toolbox.feature.academy.entity

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set

/** A course of the catalog, one per course id of the catalog service. */
class CourseEntity(override val eid: EID) : Entity {
  val id: EID get() = eid
  val externalId: String by externalIdAttr
  val courseData: CourseData by courseDataAttr

  companion object : EntityType<CourseEntity>(CourseEntity::class, ::CourseEntity) {
    private val externalIdAttr = requiredTransient<String>("externalId", Indexing.UNIQUE)
    private val courseDataAttr = requiredTransient<CourseData>("courseData")

    /** Adds the course, or replaces the data of the course with this id. */
    context(cs: ChangeScope)
    fun put(externalId: String, courseData: CourseData): CourseEntity =
      externalIdAttr.entity(externalId)?.also { it[courseDataAttr] = courseData }
        ?: new {
          it[externalIdAttr] = externalId
          it[courseDataAttr] = courseData
        }
  }
}
