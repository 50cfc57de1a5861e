/*
 * Keeps the set of shown IDE notifications in step with the local entries of the model. A
 * 30-minute timer, update-manager status, model changes and pending-action progress all bump a
 * counter state flow, and a debounced collector then calls updateNotifications with the latest
 * local entries. That method, under a mutex, compares the wanted notifications with a map of state
 * keys to running jobs. It cancels jobs that are no longer wanted and launches showNotification
 * for new or changed ones. All coroutines share one supervisor scope, which a shutdown hook
 * cancels.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ApplicationManagerModelHolder
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.util.namedThreadPool
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class IntelliJUpdateNotifier(
  internal val applicationManager: ApplicationManager,
  internal val modelHolder: ApplicationManagerModelHolder,
  internal val pendingActions: ApplicationPendingActions,
  internal val updateManager: UpdateManager,
  internal val statisticsManager: StatisticsManager,
) {
  /**
   * A supervisor job keeps one failed notification job from cancelling its siblings or the refresh
   * loops.
   */
  private val rootJob = SupervisorJob()
  private val lock = Mutex()
  private val threadPool = namedThreadPool("", Int.MAX_VALUE, 3)
  private val notificationScope =
    object : CoroutineScope {
      override val coroutineContext =
        rootJob + CoroutineName("") + threadPool.asCoroutineDispatcher()
    }

  init {
    // The hook thread is created unstarted, as the runtime requires; it cancels the coroutines
    // before shutting down the pool.
    Runtime.getRuntime()
      .addShutdownHook(
        thread(start = false, isDaemon = true, name = "") {
          runCatching { rootJob.cancel() }
          runCatching { notificationScope.cancel() }
          runCatching { threadPool.shutdown() }
        }
      )
    // A state flow drops values equal to the current one, so an increasing counter makes every
    // trigger a distinct emission.
    val counter = AtomicInteger()
    val _state = MutableStateFlow(0)
    val state = _state.asStateFlow()
    // Bursts of update requests are collapsed into a single refresh
    notificationScope.launch {
      // For example, three triggers 200 ms apart give a single refresh 777 ms after the last one.
      // The model is read at refresh time, not taken from the trigger.
      state.debounce(777L).collect { updateNotifications(modelHolder.model.value.locals) }
    }
    val fireUpdate = suspend { _state.emit(counter.incrementAndGet()) }
    notificationScope.launch {
      while (true) {
        delay(Duration.ofMinutes(30).toMillis())
        fireUpdate()
      }
    }
    notificationScope.launch { updateManager.status.collect { fireUpdate() } }
    notificationScope.launch { modelHolder.model.collect { fireUpdate() } }
    notificationScope.launch {
      pendingActions.pendingProgress.collect { fireUpdate() }
    }
  }

  private val notificationsState = ConcurrentHashMap<String, IdeNotificationState>()

  internal suspend fun updateNotifications(
    localEntries: List<ApplicationManagerModelLocalEntry>,
  ) {
    lock.withLock {
      // Works on a snapshot so the removals below do not change the map being iterated.
      val previousMap = notificationsState.toMap()
      val expectedNotifications =
        collectUpdateEntries(localEntries).associateBy(IdeNotification::stateKey)

      Logger.info {
        val notificationStrings =
          if (expectedNotifications.isEmpty()) ""
          else expectedNotifications.toSortedMap().values.joinToString(transform = { "" + it })
        "" + notificationStrings
      }

      // Finished jobs are dropped, so a notification that is still expected is launched again by
      // the loop below.
      previousMap
        .filterValues { it.job.isCompleted }
        .forEach { (key, _) -> notificationsState.remove(key) }
      previousMap
        .filterKeys { it !in expectedNotifications }
        .forEach { (key, state) ->
          state.job.cancelAndJoin()
          notificationsState.remove(key)
        }

      for ((notificationKey, notificationInfo) in expectedNotifications) {
        val previousState = notificationsState[notificationKey]
        // Identical info (by equals) keeps the running job untouched.
        if (previousState?.info == notificationInfo) continue

        // The old job ends before its replacement starts, so two versions of one key never show at
        // once.
        previousState?.job?.cancelAndJoin()
        val job = notificationScope.launch { notificationInfo.showNotification() }
        notificationsState[notificationKey] = IdeNotificationState(notificationInfo, job)
      }
    }
  }

  private suspend fun collectUpdateEntries(
    localEntries: List<ApplicationManagerModelLocalEntry>,
  ): List<IdeNotification> = channelFlow<IdeNotification> {
    // While an update runs, the list stays empty, so every current notification is cancelled. A
    // failure reading the status counts as not running.
    if (runCatching { updateManager.status.value.updateRunning }.getOrElse { false })
      return@channelFlow

    for (localEntry in localEntries) {
      if (localEntry.localItem.isDetected || localEntry.rootItem.intelliJPlatform == null) continue

      // Entries with a pending action get no notification, so any existing one for them is
      // cancelled.
      val proposedItem = pendingActions.isUnderProgress(localEntry.localItem)
      if (proposedItem != null) {
        continue
      }

      // An available update yields one update offer per installed item and suppresses restart
      // offers.
      val proposedUpdateItem = localEntry.getDefaultUpdateItem()
      if (proposedUpdateItem != null) {
        localEntry.installedItems.forEach { installationItem ->
          send(
            IdeUpdateAvailableNotification(
              applicationManager,
              installationItem,
              proposedUpdateItem,
              statisticsManager,
            )
          )
        }

        continue
      }

      // For example, with two installed items, one equal to the local item, one restart offer is
      // sent.
      for (targetInstallation in localEntry.installedItems) {
        val currentVersion = localEntry.localItem
        if (targetInstallation == currentVersion) continue
        send(
          IdeRestartAvailableNotification(
            applicationManager,
            targetInstallation,
            currentVersion.feedItem,
            statisticsManager,
          )
        )
      }
    }
  }.toList()

  /**
   * Pairs a notification with the job that shows it, for the change check and for cancellation.
   */
  private data class IdeNotificationState(val info: IdeNotification, val job: Job)
}
