/*
 * Runs one refresh pass of enterprise tool settings for an EnterpriseSettingsRefresher, using its
 * mutex, its deferred handle and its managers. refreshSettings wraps refreshAll, turns any
 * exception into a failed Result, and afterwards clears the refresher's refreshDeferred.
 * refreshAll builds tool instances from the tool model and fetches options while it looks up the
 * minimum supported version. It then applies, in order, the version check, Toolbox settings, tool
 * reconfiguration, auto-installs, services and license status.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ResultException
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.EnterpriseIdeMode
import com.jetbrains.toolbox.enterprise.rest.getToolOptionsByAppTypeAndBuildIdeModeAware
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

import org.tinylog.kotlin.Logger

/**
 * Refresh coroutines runner
 */
class NewRefreshDeferredRunner(
    private val refresher: EnterpriseSettingsRefresher
) {
    /**
     * Declared as a CoroutineScope extension because refreshAll launches and awaits its child
     * coroutines in the caller's scope.
     */
    suspend fun CoroutineScope.refreshSettings(): Result<Unit> = try {
        refreshAll()
    } catch (e: Exception) {
        Result.failure(ResultException("Unable to refresh TBE tool settings due to unexpected exception", e))
    } finally {
        // Runs after success, failure and exception alike, so the refresher never keeps a stale
        // handle to a finished refresh.
        refresher.mutex.withLock { refresher.refreshDeferred = null }
        Logger.info("Finished refreshing TBE tools settings")
    }

    /**
     * Refreshes tool options, Toolbox settings, auto-installed tools, services and license limit status.
     * Fails when no options could be obtained.
     */
    private suspend fun CoroutineScope.refreshAll(): Result<Unit> {
        // This job is launched and never awaited here, so its outcome does not affect the returned
        // Result.
        launch { refresher.refreshMachineConfig() }

        // Model entries that don't convert to a tool instance are dropped. The rest are keyed by
        // their model key and carry an app type updated by the provider.
        val toolInstancesByChannelId = refresher.toolManager.model.value.mapNotNull {
            it.value.toToolInstanceOrNull()?.let { toolInstance ->
                it.key to refresher.enterpriseAppTypeProvider.updateToolExtensionAppType(toolInstance)
            }
        }.toMap()
        val toolInstances = toolInstancesByChannelId.values
        Logger.info("Starting refreshing TBE tools settings for the following tools ${toolInstances.map { it.channel.displayNameWithVersion(it.tool) }}")

        // Started before the version lookup on the next line so the two run concurrently.
        val fetchOptionsDeferred = async { refresher.fetchToolOptions(toolInstances) }

        val toolboxMinSupportedVersion = refresher.enterpriseToolboxSupportedVersionProvider.getMinimumSupportedVersion()
        val optionsResult = fetchOptionsDeferred.await()

        // Agent builds read the Toolbox's own options for RdBackend mode. Other builds read them
        // for Local mode.
        val ideMode = if (Build.isAgent()) EnterpriseIdeMode.RdBackend else EnterpriseIdeMode.Local
        val toolboxToolV2 = optionsResult?.toolOptions?.getToolOptionsByAppTypeAndBuildIdeModeAware(
            AppTypeAndBuild(WellKnownApplications.toolbox, Build.buildNumber),
            ideMode
        )

        // Runs before the null-options check, so with null options the version check still happens
        // with a null expiration.
        toolboxMinSupportedVersion?.let {
            refresher.enterpriseToolboxVersionController.ensureVersionCompatibility(
                it,
                toolboxToolV2?.notifications?.ideExpiration
            )
        }

        toolboxToolV2?.toolboxSettings?.let { settings ->
            Logger.info("Applying the following Toolbox settings $settings")
            refresher.enterpriseToolboxSettingsManager.applySettings(settings)
        }

        if (optionsResult == null) {
            Logger.warn("Unable to refresh TBE tool settings due to null options")
            return Result.failure(ResultException("Unable to refresh TBE tool settings due to null options"))
        }
        // Throws if the scope was cancelled, which stops the pass before any tool is reconfigured.
        currentCoroutineContext().ensureActive()

        if (toolInstancesByChannelId.isNotEmpty() && optionsResult.toolOptions.isNotEmpty()) {
            Logger.info("Reconfiguring tools with the following options ${optionsResult.toolOptions.values.map { it.buildDescription() }}")
            Logger.debug { "Options without trimming ${optionsResult.toolOptions.values.map { it.buildDescription(false) }}" }
            // coroutineScope suspends until every child started by reconfigureTools completes.
            coroutineScope { refresher.reconfigureTools(toolInstancesByChannelId, optionsResult) }
        }

        if (optionsResult.autoInstalledTools.isNotEmpty()) {
            Logger.info("Trying to install following tools if applicable ${optionsResult.autoInstalledTools}")
            refresher.enterpriseToolInstaller.installAutoInstalledTools(optionsResult.autoInstalledTools)
        }
        // Overwritten on every pass that reaches here, even when services are empty.
        refresher.enterpriseServiceCache.cache.value = optionsResult.services

        // Missing Toolbox options or notifications count as not disabled.
        val userIsDisabledByLimits = toolboxToolV2?.notifications?.userIsDisabledByLimits ?: false
        Logger.info("Updating license limit status to $userIsDisabledByLimits")
        refresher.enterpriseLicenseLimitStatusManager.updateLicenseLimitStatus(userIsDisabledByLimits)

        return Result.success(Unit)
    }
}
