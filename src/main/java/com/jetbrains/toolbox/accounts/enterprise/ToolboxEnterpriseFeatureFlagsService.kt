/*
 * Keeps a set of enabled feature toggles that follows the server-side flags of the active
 * enterprise account. A collector started at construction, and each refresh step, call refresh,
 * which downloads the flag list and writes the outcome into the shared state flow. Along the way
 * it updates the internal remote-development setting. featureToggles reads that state and waits
 * while a refresh is pending.
 */
package com.jetbrains.toolbox.accounts.enterprise

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.ApplicationsRefreshStepId
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.enterprise.rest.FeatureFlags
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.settings.FeatureToggle
import com.jetbrains.toolbox.settings.FeatureTogglesSource
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.updateInternalSettings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import org.tinylog.kotlin.Logger

class ToolboxEnterpriseFeatureFlagsService(
  private val activeAccountProvider: ToolboxEnterpriseAccountProvider,
  private val downloadManager: DownloadManager,
  flagReaders: List<EnterpriseFeatureFlagReader>,
  private val settingsManager: SettingsManager,
  coroutineScope: CoroutineScope
) : ApplicationsRefreshStep, FeatureTogglesSource {

  private val state: MutableStateFlow<FeatureFlagsState> = MutableStateFlow(NotConnected)
  private val featureFlags: StateFlow<FeatureFlagsState> = state

  /**
   * Maps server flag ids to local toggles; if two readers share a name, the later reader wins.
   */
  private val knownFlags: Map<String, FeatureToggle> = flagReaders.associate { it.name to it.featureToggle }

  init {
    // Runs refresh on every account emission, including the current one, so the state tracks
    // logins and logouts.
    coroutineScope.launch {
      activeAccountProvider.activeAccount.collect {
        refresh(it)
      }
    }
  }

  override val refreshStepId: ApplicationsRefreshStepId = ApplicationsRefreshStepId.FEATURE_FLAGS

  /**
   * Errors inside the download are caught in refresh, so a failure result comes only from the
   * settings update or other later steps.
   */
  override suspend fun executeRefreshStep(reason: ModelUpdateReason): Result<Unit> = try {
    val account = activeAccountProvider.activeAccount.value
    refresh(account)
    Result.success(Unit)
  }
  catch (e: CancellationException) {
    // Rethrown so that coroutine cancellation still propagates instead of being reported as a
    // failed step.
    throw e
  }
  catch (e: Throwable) {
    Result.failure(e)
  }

  override suspend fun featureToggles(): Set<FeatureToggle> {
    // Suspends past Pending values until the state holds either a flag map or NotConnected.
    val flags = featureFlags.filterIsInstance<StableState>().first()

    return when (flags) {
      is FeatureFlagsMap -> flags.filterValues { it }.mapNotNull { knownFlags[it.key] }.toSet()
      NotConnected -> emptySet()
    }
  }

  internal suspend fun refresh(account: ToolboxEnterpriseAccount?) {
    if (account == null) {
      // Returns before touching settings, so a logout leaves isRDServiceAvailable as it was.
      state.value = NotConnected
      return
    }

    state.value = Pending
    val flags = try {
      requestFeatureFlags(account.tbeServerUrl)
    }
    catch (e: Exception) {
      Logger.error(e) { "Error downloading the feature flags list" }
      null
    }
    val rdFlag = flags?.get("remoteDevelopmentTba")
    // The flag is a nullable Boolean, so a missing flag or a failed download both turn the service
    // off.
    settingsManager.updateInternalSettings { settings -> settings.copy(isRDServiceAvailable = rdFlag == true) }
    state.value = if (flags == null) NotConnected else FeatureFlagsMap(flags)
  }

  suspend fun requestFeatureFlags(baseURL: String): Map<String, Boolean>? {
    val featureFlagsUrl = "$baseURL/api/feature-flags"
    val session = downloadManager.createSession()

    val (downloadResult, downloadRawResult) = session.getAsync(featureFlagsUrl, 0L)
    // Any result other than Downloaded counts as no flags, which refresh turns into NotConnected.
    if (downloadResult !is DownloadResult.Downloaded) {
      Logger.warn { "Download of feature flags failed. Message: $downloadResult" }
      return null
    }

    val body = downloadRawResult.toString(Charsets.UTF_8)
    val result: FeatureFlags = jsonx.decodeFromString<FeatureFlags>(body)
    // If the server sends the same id twice, the last entry wins.
    return result.items.associateBy({ it.id }, { it.enabled })
  }
}
