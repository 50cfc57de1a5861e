/*
 * Keeps a list of service generators in step with the remote feed and publishes all of their
 * instances as one StateFlow. At construction it launches two coroutines in the given scope. The
 * first passes the services of each non-null feed to every generator. The second hands the
 * scheduler a one-second duration and a task that refreshes every generator. serviceInstances
 * rebuilds the flattened list whenever any generator emits. connect picks a generator by its id,
 * while disconnect finds an instance by id and calls its parent generator.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.RemoteApplicationsAccess
import com.jetbrains.toolbox.datamodel.ServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.stateIn
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class ServiceManagerImpl(
    override val serviceGenerators: List<ServiceGenerator<ServiceInstance>>,
    private val remoteApplications: RemoteApplicationsAccess,
    private val statisticsManager: StatisticsManager,
    private val scheduler: BackgroundTaskScheduler,
    private val downloadManager: DownloadManager,
    coroutineScope: CoroutineScope
) :
    ServiceManager {
    init {
        coroutineScope.launch {
            // filterNotNull skips null feed values, so update only ever receives the services of a
            // real feed.
            remoteApplications.remoteFeed
                .filterNotNull()
                .collectLatest { feed ->
                    update(feed.services)
                }
        }

        coroutineScope.launch {
            // The task refreshes every generator in list order.
            scheduler.runAndSchedule(1.toDuration(DurationUnit.SECONDS)) {
                serviceGenerators.forEach { generator ->
                    generator.refresh()
                }
            }
        }
    }
    /**
     * Each generator's instances flow gets its own collector. On any emission the whole list is
     * rebuilt from every generator's current value, so the result keeps generator order. Eagerly
     * starts sharing at once, and the value is an empty list until the first send.
     */
    override val serviceInstances: StateFlow<List<ServiceInstance>> =
        channelFlow {
            serviceGenerators.forEach { generator ->
                launch {
                    generator.instances.collect {
                        send(serviceGenerators.flatMap { it.instances.value })
                    }
                }
            }
        }
            .stateIn(coroutineScope, SharingStarted.Eagerly, emptyList())

    override suspend fun connect(id: String, config: ServiceConfig) {
        // An unknown id is ignored because find returns null and the safe call skips connect. If
        // two generators share an id, the first in the list wins.
        serviceGenerators.find { it.id == id }?.connect(config)
    }

    override suspend fun disconnect(id: String) {
        // Unlike connect, an id with no current instance makes first throw NoSuchElementException.
        // The call goes to the parent of the matching instance.
        serviceInstances.value.first { it.id == id }.parent.disconnect(id)
    }

    fun update(services: Iterable<Service>) {
        // Services form the outer loop and generators the inner one, so every generator receives
        // every service. With 3 services and 2 generators that is 6 update calls.
        services.forEach { service ->
            serviceGenerators.forEach { generator ->
                generator.update(service)
            }
        }
    }
}
