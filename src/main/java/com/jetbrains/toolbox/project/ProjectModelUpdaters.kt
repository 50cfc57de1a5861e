/*
 * Keeps a set of missing project ids and overlays it on the model. Each model that passes through
 * is recorded, and its file-system projects are checked on disk in the background. Each check adds
 * its id to the set or removes it, and that change re-emits the model with the missing detected
 * projects marked deleted. Imported projects pass through unchanged.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.FileSystem

/** Marks projects whose path is gone from the disk as deleted; it runs before the other updaters. */
class ProjectExistenceCheckUpdater(
    private val fileSystem: FileSystem,
    private val coroutineScope: CoroutineScope,
) : ProjectModelUpdater {
    /**
     * Int.MIN_VALUE puts it before every other updater.
     */
    override val priority: Int = Int.MIN_VALUE

    /**
     * Ids that a check found missing or that markDeleted added. Combining over this flow re-emits
     * the model whenever it changes.
     */
    private val missing = MutableStateFlow<Set<ProjectId>>(emptySet())
    /**
     * The latest model's projects by id, so checkProject can resolve an id outside the flow.
     */
    private val known = MutableStateFlow<Map<ProjectId, Project>>(emptyMap())

    /**
     * Only projects in the set that are not yet deleted are rewritten. Projects outside the set
     * keep whatever deleted flag they came with.
     */
    override fun updateProjectModel(model: Flow<ProjectManager.Model>): Flow<ProjectManager.Model> =
        combine(model.onEach(::checkInBackground), missing) { current, gone ->
            current.copy(detectedProjects = current.detectedProjects.mapTo(mutableSetOf()) { project ->
                if (project.id in gone && project is CheckedOutProject && !project.deleted) project.setDeleted(true) else project
            })
        }

    private fun checkInBackground(model: ProjectManager.Model) {
        known.value = model.projects.associateBy { it.id }
        // Each model launches its own coroutine, which checks that model's file-system projects
        // one after another.
        coroutineScope.launch {
            model.projects.filterIsInstance<FileSystemProject>().forEach { checkProject(it.id) }
        }
    }

    /**
     * Works without touching the disk. A later check that finds the path removes the id again.
     */
    fun markDeleted(projectId: ProjectId) = missing.update { it + projectId }

    /** True when the project is known and, for a project on disk, its path exists. */
    suspend fun checkProject(projectId: ProjectId): Boolean {
        // Unknown ids give false. Projects that are not on the file system count as existing
        // without a disk check.
        val project = known.value[projectId] ?: return false
        if (project !is FileSystemProject) return true
        val exists = withContext(Dispatchers.IO) { fileSystem.exists(project.path) }
        // A found path clears an earlier mark, so in the next emission this updater no longer
        // marks that project deleted.
        missing.update { if (exists) it - projectId else it + projectId }
        return exists
    }
}
