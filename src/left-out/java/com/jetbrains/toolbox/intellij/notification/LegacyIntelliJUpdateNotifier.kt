/*
 * Keeps IDE notifications in step with the application model. A coroutine merges update status,
 * model changes and finished pending actions, debounces them by 700 ms, and then rebuilds the
 * notification set from the model's local entries. Each notification is keyed by its stateKey and
 * shown as a Job. Updates run one at a time under a mutex: jobs whose key vanished are cancelled,
 * and changed notifications replace their old job. A shutdown hook cancels the scope and shuts
 * down the pool.
 */
package com.jetbrains.toolbox.intellij.notification

import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.common.concurrent.namedThreadPool
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelHolder
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.intellij.notification.processor.NotificationProcessor
import com.jetbrains.toolbox.manager.UpdateManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor
import kotlin.concurrent.thread
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class LegacyIntelliJUpdateNotifier(
    internal val modelHolder: ApplicationManagerModelHolder,
    private val pendingActions: ApplicationPendingActions,
    private val updateManager: UpdateManager,
    private val ideNotificationsProvider: IdeNotificationsProvider,
    private val notificationProcessor: NotificationProcessor,
    private val pool: ThreadPoolExecutor = namedThreadPool("IDE Notificator", Int.MAX_VALUE, 3),
    override val coroutineContext: CoroutineContext = SupervisorJob() + CoroutineName("IDE Notifications") + pool.asCoroutineDispatcher(),
) : CoroutineScope {
    private data class IdeNotificationState(
        val notification: IdeNotification,
        val job: Job
    )

    /**
     * A Mutex rather than a plain lock, because the guarded body suspends in cancelAndJoin and
     * overlapping calls must not interleave.
     */
    private val lock = Mutex()

    init {
        /**
         * The hook thread is created unstarted; the JVM starts it at shutdown. Each step is
         * wrapped in runCatching, so a failed cancel still lets the pool shut down.
         */
        Runtime.getRuntime().addShutdownHook(thread(start = false, isDaemon = true, name = "IDE Notifications Shutdown") {
            runCatching { this@LegacyIntelliJUpdateNotifier.cancel() }
            runCatching { pool.shutdown() }
        })

        launch {
            // debounce(700) collapses a burst of emissions arriving within 700 ms into a single
            // recompute.
            merge(
                updateManager.status,
                modelHolder.model,
                pendingActions.pendingProgress.filter { it.state.value.isFinished },
            )
                .debounce(700)
                .collect {
                    // Reads the current model instead of the emitted item, since emissions may
                    // come from update status or pending actions.
                    updateNotifications(modelHolder.model.value.localEntries)
                }
        }
    }

    /**
     * Maps each stateKey to the notification last shown and the job showing it.
     */
    private val notificationsState = ConcurrentHashMap<String, IdeNotificationState>()

    internal suspend fun updateNotifications(localEntries: List<ApplicationManagerModelLocalEntry>) = lock.withLock {
        val oldState = notificationsState.toMap() // snapshot of the current state
        // If two notifications share a stateKey, associateBy keeps the last one.
        val newEntries = ideNotificationsProvider.getAvailableNotifications(localEntries).associateBy { it.stateKey }
        Logger.info { "New IDE notifications state: ${ if (newEntries.isEmpty()) "NONE" else newEntries.toSortedMap().values.joinToString { "\n        ${it}" }}" }

        // Remove previously processed entries
        oldState.filter { it.value.job.isCompleted }.forEach { (key, _) -> notificationsState.remove(key) }

        // Cancel entries not present anymore
        oldState.filter { it.key !in newEntries }
            .forEach { (key, state) ->
                state.job.cancelAndJoin()
                notificationsState.remove(key)
            }

        // Process new notifications
        for ((key, notification) in newEntries) {
            val oldJob = notificationsState[key]
            // A new key (null) or an unequal notification gets a fresh job. An equal one keeps its
            // running job.
            if (oldJob?.notification != notification) {
                // wait for the previous job to finish before showing the changed notification
                oldJob?.job?.cancelAndJoin()
                // Once this job completes, the next call drops the entry, so a still-available
                // notification is shown again.
                val newJob = notificationProcessor.showNotification(notification)
                notificationsState[key] = IdeNotificationState(notification, newJob)
            }
        }
    }
}
