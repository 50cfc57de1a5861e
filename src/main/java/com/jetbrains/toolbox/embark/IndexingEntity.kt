/*
 * Keeps each project's indexing progress as a transient database entity, with progress starting at
 * 0. A unique index on projectId allows one entity per project, so findByProjectId returns at most
 * one. Progress is written through updateIndexingProgress within a change scope.
 */
package com.jetbrains.toolbox.embark

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.tools.model.ProjectId

/**
 * Entity holding the indexing progress of a project.
 *
 * The progress updates are written by `IndexingProgressListenerImpl`.
 */
class IndexingEntity(override val eid: Int) : Entity {
  val projectId: ProjectId by projectIdAttr
  val progress: Int by progressAttr

  fun updateIndexingProgress(scope: ChangeScope, newProgress: Int) {
    scope.set(this, progressAttr, newProgress)
  }

  companion object : EntityType<IndexingEntity>(IndexingEntity::class, ::IndexingEntity) {
    /**
     * The UNIQUE indexing is what lets findByProjectId look up the entity directly by this
     * attribute.
     */
    val projectIdAttr = requiredTransient<ProjectId>("projectId", Indexing.UNIQUE)
    val progressAttr = requiredTransient<Int>("progress")

    fun new(scope: ChangeScope, projectId: ProjectId): IndexingEntity {
      return IndexingEntity.new(scope) {
        it[IndexingEntity.projectIdAttr] = projectId
        it[IndexingEntity.progressAttr] = 0
      }
    }

    /**
     * Returns null when no entity carries this projectId.
     */
    fun findByProjectId(projectId: ProjectId): IndexingEntity? {
      return entity(projectIdAttr, projectId)
    }
  }
}
