/*
 * Runs an ordered list of refresh steps in the background, limits how often a refresh may start,
 * and reports progress through a status flow. scheduleApplicationsListRefresh decides under a
 * mutex whether to start, cancels any earlier job and launches refresh, timed by metrics. refresh
 * updates status before each step and stops at the first failure, and isRefreshing is derived from
 * that status.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.ModelUpdateReason.CONFIG_CHANGED
import com.jetbrains.toolbox.ModelUpdateReason.LOGGED_IN
import com.jetbrains.toolbox.ModelUpdateReason.USER_REQUEST
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.platform.logging.logPrefixContext
import com.jetbrains.toolbox.settings.StorageManager
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class ApplicationsRefresherImpl(private val storageManager: StorageManager,
                                private val timeProvider: Clock,
                                stepsProvider: () -> List<ApplicationsRefreshStep>,
                                private val coroutineScope: CoroutineScope,
                                private val idesMetrics: IDESMetrics) : ApplicationsRefresher {
  /**
   * Steps are built on first use, so stepsProvider is not called until the first refresh runs.
   */
  private val steps by lazy { stepsProvider() }

  private val _status = MutableStateFlow<ApplicationsRefreshStatus>(ApplicationsRefreshStatus.Initial)
  override val status = _status.asStateFlow()

  /**
   * Started eagerly in coroutineScope, so it holds false until a running status is emitted.
   */
  override val isRefreshing = status.map { it.isRunning() }
    .distinctUntilChanged()
    .stateIn(coroutineScope, SharingStarted.Eagerly, false)

  /**
   * DISTANT_PAST lets the first time-checked request pass the five-minute check.
   */
  private var myLastFeedRefresh = Instant.DISTANT_PAST
  private var refreshJob: Job? = null

  /**
   * The lock covers only the decision and the launch, not the refresh itself.
   */
  private val mutex = Mutex()

  override suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) {
    mutex.withLock {
      // in case we already have a refresh that is running and the same reason
      // we will ignore this request unless it is a LOGGED_IN or CONFIG_CHANGED reason.
      val status = _status.value
      if (status is ApplicationsRefreshStatus.Refreshing
          && status.reason == reason
          && !listOf(LOGGED_IN, CONFIG_CHANGED).contains(reason)
      ) {
        return
      }
      // Example: last start at 10:00, so a non-bypass request at 10:03 returns, but one at 10:05
      // proceeds because now is not earlier than 10:05.
      val nextTimeRefreshIsAllowed = myLastFeedRefresh.plus(5.minutes)
      val shouldBypassTimeCheck =
        reason == CONFIG_CHANGED || reason is USER_REQUEST || reason == LOGGED_IN
      if (!shouldBypassTimeCheck && timeProvider.now() < nextTimeRefreshIsAllowed) return
      if (reason is USER_REQUEST || reason == ModelUpdateReason.WINDOW_SHOWN) {
        storageManager.storage.update { it.copy(lastRefreshTime = 0) }
      }

      // Recorded before launch, so the five-minute window starts even if the job later fails or is
      // cancelled.
      myLastFeedRefresh = timeProvider.now()
      refreshJob?.cancel()
      refreshJob = coroutineScope.launch(CoroutineName("Applications Refresher") +
                                         logPrefixContext("Refresh")
      ) {
        idesMetrics.measureDuration("check_updates") {
          refresh(reason)
        }
      }
    }
  }

  internal suspend fun refresh(reason: ModelUpdateReason) {
    for (step in steps) {
      _status.value = ApplicationsRefreshStatus.Refreshing(step.refreshStepId, reason = reason)
      val opResult = step.executeRefreshStep(reason)
      // Later steps are skipped, and Failed keeps the failing step's id and exception.
      if (opResult.isFailure) {
        _status.value = ApplicationsRefreshStatus.Failed(step.refreshStepId, reason, opResult.exceptionOrNull())
        return
      }
    }
    // Only reached when every step succeeded; with no steps this is set at once.
    _status.value = ApplicationsRefreshStatus.FinishedSuccessfully(reason = reason)
  }
}
