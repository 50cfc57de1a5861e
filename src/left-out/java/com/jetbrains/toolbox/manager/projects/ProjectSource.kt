/*
 * Keeps one source's project list in a cache-backed state flow and refreshes it on demand.
 * updateProjects takes a mutex, fetches the list through the subclass's getProjects and emits the
 * result, which readers observe through projects; if fetching or emitting throws an exception, it
 * is logged and the previous list stays.
 */
package com.jetbrains.toolbox.manager.projects

import com.jetbrains.toolbox.datamodel.project.Project
import com.jetbrains.toolbox.datamodel.project.ProjectSourceUpdateReason
import com.jetbrains.toolbox.manager.CacheManager
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger
import kotlin.time.Duration

abstract class ProjectSource<T : Project>(
    projectsCache: CacheManager<List<T>>, val samplePeriod: Duration
) {
    private val _projects = projectsCache.cache

    val projects: StateFlow<List<T>>
        get() = _projects.asStateFlow()

    /**
     * With replay of 1, a collector that subscribes late still receives the most recent reason;
     * the updater samples this flow, so a burst of requests collapses into one refresh per
     * samplePeriod.
     */
    val updateRequest: MutableSharedFlow<ProjectSourceUpdateReason> = MutableSharedFlow(replay = 1)

    private val className = this::class.simpleName

    // Serializes concurrent updates of the same source
    private val myLock = Mutex()

    internal suspend fun updateProjects(projectSourceUpdateReason: ProjectSourceUpdateReason) {
        myLock.withLock {
            try {
                Logger.info("Updating project for source: $className, reason: $projectSourceUpdateReason")
                val projects = getProjects()
                _projects.emit(projects)
            } catch (e: Exception) {
                Logger.warn(e, "Could not update projects, source: $className")
            }
        }
    }

    /**
     * When called from updateProjects this runs under myLock, and any exception it throws is
     * logged there instead of propagating.
     */
    protected abstract suspend fun getProjects(): List<T>
}
