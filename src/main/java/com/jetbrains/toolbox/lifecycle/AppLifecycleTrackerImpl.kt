/*
 * Keeps the application alive while lifecycle item entities exist, and asks the exit trigger to
 * quit once none remain for ShutdownTimeout. Activities, UI launches, watched processes and
 * discovery connections each create an item that lives as long as their useEntity block. A lazy
 * tracker job reacts when the item set becomes empty; it is started by markStartupComplete(true)
 * or when the first item appears. A separate state flow decides whether general UI is allowed,
 * from a launch flag and a count of active suspensions guarded by the instance lock.
 */
package com.jetbrains.toolbox.lifecycle

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.asOf
import com.jetbrains.toolbox.ExitTrigger
import fleet.kernel.change
import fleet.kernel.dbSource
import fleet.kernel.useEntity
import fleet.kernel.rete.collect
import fleet.kernel.rete.each
import fleet.kernel.rete.filterMaybe
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.time.Duration
import kotlin.jvm.optionals.getOrNull
import kotlin.time.Duration.Companion.seconds
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

class AppLifecycleTrackerImpl(
    private val scope: CoroutineScope,
    val exitTrigger: ExitTrigger,
) : AppLifecycleTracker {


    companion object {
        // exposed for tests
        @VisibleForTesting
        val ShutdownTimeout = 5.seconds
    }

    /**
     * Started lazily so that the empty item set at construction does not begin a shutdown.
     * filterMaybe keeps only the true result, so the delayed shutdown is launched only when no
     * items exist.
     */
    private val trackerJob: Job = scope.launch(start = CoroutineStart.LAZY) {
        query { AppLifecycleItemEntity.all().isEmpty() }.filterMaybe { it }
            .launchOnEach {
                delay(ShutdownTimeout)
                shutdown()
            }
    }

    private var uiLaunched = false
    /**
     * Number of temporarySuspendUiMode calls whose timeout has not yet run out. General UI is
     * allowed only when this is zero and uiLaunched is true.
     */
    private var uiSuspensions = 0
    private val generalUi = MutableStateFlow(false)

    /** Turns true once a UI launch is asked for, unless the UI mode is suspended at that time. */
    override val allowGeneralUi: StateFlow<Boolean> = generalUi.asStateFlow()

    override val allowUiToDaemonTransition: Boolean
        get() = asOf(scope.coroutineContext.dbSource.latest) { AppLifecycleSettingsEntity.allowUiToDaemonTransition }

    override fun ChangeScope.setAllowUiToDaemonTransition(allowUiToDaemonTransition: Boolean) {
        AppLifecycleSettingsEntity.setAllowUiToDaemonTransition(allowUiToDaemonTransition)
    }

    /**
     * Example: suspensions of 1s and 3s overlap, so the flow stays false until the 3s one ends. It
     * then turns true only if uiLaunched was set.
     */
    @Synchronized
    override fun temporarySuspendUiMode(timeout: Duration) {
        uiSuspensions++
        generalUi.value = false
        scope.launch {
            delay(timeout)
            // The launched coroutine runs outside the @Synchronized method, so it takes the same
            // monitor before changing the shared counter.
            synchronized(this@AppLifecycleTrackerImpl) {
                uiSuspensions--
                generalUi.value = uiLaunched && uiSuspensions == 0
            }
        }
    }

    private val watchItemsJob = scope.launch {
        watchLifecycleItems()
    }

    internal fun shutdown() {
        scope.launch {
            Logger.info { "Application shutdown as nothing keeps us alive" }
            exitTrigger.exit( "AppLifecycleTrackerImpl - no items left")
        }
    }

    /**
     * Each item entity gets its own coroutine, which starts the tracker and then suspends until
     * that coroutine is cancelled. The finally block logs the item leaving.
     */
    private suspend fun watchLifecycleItems(): Nothing {
        AppLifecycleItemEntity.each().launchOnEach {
            val name = it.name

            Logger.debug { "App lifecycle entity $name started" }
            try {
                trackerJob.start() // only starts listening for items after we actually have items
                awaitCancellation()
            } finally {
                Logger.debug { "App lifecycle entity $name left" }
            }
        }
        error("unreachable")
    }

    /**
     * With tracked false, both jobs are cancelled, so this tracker never ends the application by
     * itself.
     */
    override fun markStartupComplete(tracked: Boolean) {
        if (tracked) {
            // the first listener is checking for existence of items, which means that if there is no item yet, we would exit
            asOf(scope.coroutineContext.dbSource.latest) {
                if (AppLifecycleItemEntity.all().isEmpty()) {
                    Logger.error("No app lifecycle items specified on tracking start, this might be a bug")
                }
            }
            trackerJob.start()
        } else {
            trackerJob.cancel()
            watchItemsJob.cancel()
        }
    }

    override suspend fun <T> withActivity(name: String, selfRestartBlocked: Boolean, block: suspend CoroutineScope.() -> T): T {
        // The item is created in its own change transaction and tied to the block through
        // useEntity.
        val entity = change { AppLifecycleItemEntity.new(name, selfRestartBlocked) }
        return entity.useEntity {
            block()
        }
    }

    override suspend fun uiLaunch(): Boolean {
        synchronized(this) {
            uiLaunched = true
            // A UI launch during a suspension leaves the flow false; the last expiring suspension
            // turns it true.
            generalUi.value = uiSuspensions == 0
        }
        return change {
            // The fixed name "UI" is passed to createIfDoesNotExist, so repeated launches do not
            // create a second UI item.
            AppLifecycleItemEntity.createIfDoesNotExist("UI")
            true
        }
    }

    override fun uiExitRequest(source: String) {
        scope.launch {
            Logger.info("UI exit requested: $source")
            exitTrigger.exit(source)
        }
    }

    override fun registerProcessHandle(process: ProcessHandle) {
        scope.launch {
            val entity = change { AppLifecycleItemEntity.createIfDoesNotExist("Process ${process.pid()}") }
            // When createIfDoesNotExist returns null, nothing is awaited and the launched
            // coroutine ends.
            if (entity != null) {
                entity.useEntity {
                    process.onExit().await()
                }
            }
        }
    }

    override suspend fun ideDiscoveryConnection(pid: Long): Nothing {
        // ProcessHandle.of is empty when no process has this pid, and then only the discovery item
        // is created.
        val handle = ProcessHandle.of(pid).getOrNull()
        if (handle != null) {
            registerProcessHandle(handle)
        }

        val entity = change {
            AppLifecycleItemEntity.new("Discovery connection for $pid")
        }

       entity.useEntity {
            awaitCancellation()
       }
    }

    override val currentLifetimeItems: List<String> get() {
        // Names come back sorted in natural string order.
        return AppLifecycleItemEntity.all().map { it.name }.sorted()
    }
}
