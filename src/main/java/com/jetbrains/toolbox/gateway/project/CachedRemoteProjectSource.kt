/*
 * Keeps a per-environment map of cached project stubs and publishes it as detected remote
 * projects. Stub lists arrive through onProjectListUpdated, which replaces one environment's
 * entry, while a coroutine launched at construction follows the environment ids of all providers
 * and prunes entries for environments that have gone. The state flow turns every stored stub into
 * a DetectedProject.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.api.remoteDev.environments.CachedProjectStub
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.RemoteEnvironmentProjectSource
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.fullRemoteProjectId
import kotlinx.datetime.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class CachedRemoteProjectSource(
    devEnvironmentManager: DevEnvironmentManager,
    coroutineScope: CoroutineScope
) : ProjectDetector, RemoteProjectListUpdateListener {

    /**
     * Internal so EnvironmentCollector can prune it; keys are environment ids and values are that
     * environment's latest stub list.
     */
    internal val internalStubState = MutableStateFlow<Map<DevEnvironmentId, List<CachedProjectStub>>>(emptyMap())

    val stubState = internalStubState.asStateFlow()

    private val environments: Flow<List<DevEnvironmentId>> =
        devEnvironmentManager.providers.flatMapLatest {
            // With no providers this still emits an empty id list, which makes the collector clear
            // every stored stub.
            if (it.isEmpty())
                flowOf(emptyList())
            else
                combine(it.map { it.environments }) {
                    // Null environment lists are skipped rather than failing the whole
                    // combination.
                    it.filterNotNull()
                        .flatten()
                        .map { it.id }
                }
        }

    init {
        coroutineScope.launch {
            environments.collect(EnvironmentCollector(this@CachedRemoteProjectSource))
        }
    }

    override val state: Flow<List<DetectedProject>> = stubState.map {
        Logger.debug("Detected ${it.size} projects in stubState")
        // Each stub yields one project whose id joins the environment id and the stub path; name
        // and location fall back to the path.
        it.flatMap { (id, projects) ->
            projects.map {
                DetectedProject(
                    RemoteProject(
                        environmentId = id.toProjectEnvironmentId(),
                        id = fullRemoteProjectId(id.toProjectEnvironmentId(), it.path),
                        name = it.name ?: it.path,
                        iconSet = IconSet(null, null),
                        lastOpenedTimeStamp = Instant.DISTANT_PAST,
                        isDeleted = it.deleted,
                        location = it.location ?: it.path,
                        paths = listOf(it.path),
                        source = RemoteProject.Source.CachedStub,
                    ) {
                        it.beforeProjectOpened()
                    },
                    setOf(RemoteEnvironmentProjectSource.External),
                )
            }
        }
    }

    override fun onProjectListUpdated(
        environmentId: DevEnvironmentId,
        projects: List<CachedProjectStub>
    ) {
        Logger.trace { "Updating Detected ${projects.size} projects for $environmentId" }
        // Replaces the whole entry for this environment; an update for an environment that has
        // gone stays until the next id-list emission prunes it.
        internalStubState.update { cur -> cur + (environmentId to projects) }
    }
}

/** Drops the stubs of environments that are no longer listed. */
internal class EnvironmentCollector(private val source: CachedRemoteProjectSource) : FlowCollector<List<DevEnvironmentId>> {
    override suspend fun emit(value: List<DevEnvironmentId>) {
        // Keeps only keys present in the latest list: with stubs for A and B and ids [B], only B's
        // stubs remain.
        source.internalStubState.update { it.filterKeys(value::contains) }
    }
}
