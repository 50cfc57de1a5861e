/*
 * Holds one project's indexing progress as a database entity. The companion's new creates the
 * entity for a project id with progress set to 0, and updateIndexingProgress later replaces that
 * value. Both writes need a ChangeScope in context.
 */
package com.jetbrains.toolbox.embark

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.tools.model.ProjectId

class IndexingProgressEntity(override val eid: Int) : Entity {

    val projectId: ProjectId by projectIdAttr

    val progress: Int by progressAttr

    context(changeScope: ChangeScope)
    /**
     * Stores newProgress exactly as given, with no range check, so callers set its scale.
     */
    fun updateIndexingProgress(newProgress: Int) {
        changeScope.set(this, progressAttr, newProgress)
    }

    companion object : EntityType<IndexingProgressEntity>(IndexingProgressEntity::class, ::IndexingProgressEntity) {

        /**
         * Indexed as unique on the project id value.
         */
        val projectIdAttr = requiredTransient<ProjectId>(
            "projectId",
            Indexing.UNIQUE
        )

        val progressAttr = requiredTransient<Int>(
            "progress"
        )

        context(_: ChangeScope)
        fun new(
            projectId: ProjectId,
        ): IndexingProgressEntity = new {
            it[projectIdAttr] = projectId
            it[progressAttr] = 0
        }
    }

}
