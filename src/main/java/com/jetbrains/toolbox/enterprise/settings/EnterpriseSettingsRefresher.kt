/*
 * Runs the enterprise stage of the applications refresh. It acts only for user-requested or login
 * refreshes, and only when an enterprise config is loaded and an active enterprise account exists.
 * Both entry points funnel into innerRefreshSettings. That method either joins the refresh stored
 * in refreshDeferred or starts one inside the statistics context, so every caller awaits the same
 * shared Result. decorateAppTypeAndBuildWithIdeModes expands tool instances into one query entry
 * per applicable IDE mode.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.ApplicationsRefreshStepId
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseLicenseLimitStatusManager
import com.jetbrains.toolbox.enterprise.EnterpriseToolboxVersionController
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseIdeModesProvider
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.fus.withFusContext
import com.jetbrains.toolbox.enterprise.hasConfigurableFrontend
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigRefresher
import com.jetbrains.toolbox.enterprise.rd.EnterpriseAppTypeProvider
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.EnterpriseIdeMode
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolboxSupportedVersionProvider
import com.jetbrains.toolbox.enterprise.settings.service.EnterpriseServiceCache
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManager
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstaller
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.logging.withAppendedLogPrefix
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlin.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class EnterpriseSettingsRefresher(
  private val accountManager: AccountManager,
  internal val toolManager: ToolManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  internal val enterpriseMachineConfigRefresher: EnterpriseMachineConfigRefresher,
  internal val enterpriseToolOptionsProvider: EnterpriseToolOptionsProvider,
  internal val enterpriseToolboxSupportedVersionProvider: EnterpriseToolboxSupportedVersionProvider,
  internal val enterpriseToolboxVersionController: EnterpriseToolboxVersionController,
  internal val enterpriseToolboxSettingsManager: EnterpriseToolboxSettingsManager,
  internal val enterpriseLicenseLimitStatusManager: EnterpriseLicenseLimitStatusManager,
  internal val enterpriseServiceCache: EnterpriseServiceCache,
  internal val enterpriseToolInstaller: EnterpriseToolInstaller,
  private val enterpriseIdeModesProvider: EnterpriseIdeModesProvider,
  internal val enterpriseAppTypeProvider: EnterpriseAppTypeProvider,
  internal val enterpriseToolsReconfigurator: EnterpriseToolsReconfigurator,
  internal val frontendEnterpriseToolsReconfigurator: EnterpriseToolsReconfigurator,
  internal val settingsManager: SettingsManager,
  internal val coroutineScope: CoroutineScope,
  private val statisticsManager: StatisticsManager,
) : ApplicationsRefreshStep {

  override val refreshStepId = ApplicationsRefreshStepId.ENTERPRISE

  /**
   * Guards every read and write of refreshDeferred, so two callers cannot both see null and start
   * parallel refreshes.
   */
  internal val mutex = Mutex()

  /**
   * Holds the refresh that new callers join instead of starting their own.
   */
  internal var refreshDeferred: Deferred<Result<Unit>>? = null

  override suspend fun executeRefreshStep(reason: ModelUpdateReason): Result<Unit> {
    // USER_REQUEST is matched by type and LOGGED_IN by equality; every other reason reports
    // success without touching settings.
    if (reason !is ModelUpdateReason.USER_REQUEST && reason != ModelUpdateReason.LOGGED_IN) return Result.success(Unit)

    // Without an enterprise config there is nothing to refresh, so this counts as success rather
    // than failure.
    if (enterpriseConfigManager.config.value == null) return Result.success(Unit)

    // A loaded config with no active account is the only precondition reported as failure.
    if (accountManager.enterprise.activeAccount.value == null) {
      return Result.failure(IllegalStateException("Can't refresh TBE settings due to a missed account"))
    }

    return innerRefreshSettings()
  }

  /**
   * Skips the reason, config and account checks, and drops the Result, so the caller gets no
   * success or failure signal.
   */
  suspend fun refreshSettings() {
    innerRefreshSettings()
  }

  @VisibleForTesting
  fun Collection<ToolInstance>.decorateAppTypeAndBuildWithIdeModes(): List<AppTypeAndBuild> = buildList {
    // Produces tools × modes entries, filtered; with modes [Local, M], a configurable tool A and a
    // non-configurable tool B, the result is A/Local, A/M and B/Local. The EphemeralTool cast is
    // evaluated only for non-Local modes, because of short-circuiting.
    this@decorateAppTypeAndBuildWithIdeModes.forEach { toolInstance ->
      enterpriseIdeModesProvider.ideModesToBeQueried.forEach { ideMode ->
        if (ideMode != EnterpriseIdeMode.Local && !(toolInstance.tool as EphemeralTool).hasConfigurableFrontend) {
          // Leaves only the inner lambda, so just this mode is skipped and the loop moves on to
          // the next mode.
          return@forEach
        }

        // The entry's tool id comes from the app type provider rather than the tool itself; the
        // build is the installed tool's build number.
        add(
          AppTypeAndBuild(
            toolId = enterpriseAppTypeProvider.provideAppTypeFromExtension(toolInstance),
            build = toolInstance.tool.buildNumber,
            ideMode = ideMode,
          )
        )
      }
    }
  }

  private suspend fun innerRefreshSettings(): Result<Unit> = withAppendedLogPrefix("TBE settings refresh") {
    // Reuse an ongoing refresh if there is one, otherwise start a new one
    val deferred = mutex.withLock {
      val ongoingRefreshDeferred = refreshDeferred
      // A concurrent caller that arrives while a refresh is stored reuses that refresh instead of
      // starting a second one.
      if (ongoingRefreshDeferred != null) {
        Logger.info("Waiting for ongoing TBE tools settings refresh operation")
        return@withLock ongoingRefreshDeferred
      }

      // Runs in the injected scope, not the caller's, so cancelling one waiter does not cancel the shared
      // refresh; the runner clears refreshDeferred under the lock when it ends, however it ends.
      val newRefreshDeferred = statisticsManager.withFusContext { newRefreshDeferred() }
      // Stored before the lock is released, so the next caller to take the lock finds and joins
      // this refresh.
      refreshDeferred = newRefreshDeferred
      newRefreshDeferred
    }

    // Awaited outside the lock, so waiters do not hold the mutex while the refresh runs; each
    // waiter receives the same Result.
    deferred.await().also {
      Logger.debug("Finished waiting for TBE tools settings refresh operation completion")
    }
  }
}
