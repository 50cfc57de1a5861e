/*
 * Applies enterprise options to installed tools by choosing, for each tool, the
 * SingleToolReconfigurator instances that support it and running them. reconfigure runs each
 * selected reconfigurator's preconfigure inline and may block the tool's launch. It then starts
 * the reconfigure step as a child coroutine. reconfigureIfNeeded reapplies forced settings in the
 * same way, but skips tools whose channel is already ConfigurationPending. Both methods skip
 * unmanaged tools. Because both wrap their work in coroutineScope, neither returns until every job
 * it launched has finished, and a failing child cancels its siblings.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.rd.EnterpriseAppTypeProvider
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.rest.getToolOptionsByAppTypeAndBuildIdeModeAware
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Service performing initial reconfiguration of tools and reapplying forced settings.
 *
 * Offloads work to [SingleToolReconfigurator] instances.
 */
@VisibleForTesting
class EnterpriseToolsReconfigurator(
    private val toolManager: ToolManager,
    private val launchRestrictionManager: LaunchRestrictionManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseIdeModesProvider: EnterpriseIdeModesProvider,
    private val enterpriseAppTypeProvider: EnterpriseAppTypeProvider,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
    private val enterpriseToolInstanceUpdater: EnterpriseToolInstanceUpdater,
    private val toolReconfigurators: List<SingleToolReconfigurator>
) {

    /**
     * Reconfigures tools.
     * If tool is supported by any [SingleToolReconfigurator] instance,
     * then [SingleToolReconfigurator.preconfigure] + [SingleToolReconfigurator.reconfigure] methods will be called.
     *
     * @param toolInstancesByChannelId map of tool instances by their channel IDs.
     * @param options enterprise options that should be applied to tool instances
     */
    suspend fun reconfigure(
        toolInstancesByChannelId: Map<ChannelId, ToolInstance>,
        options: Map<AppTypeAndBuild, ToolV2>
    ) {
        coroutineScope {
            // The config and its configPath are checked once, before the loop, so without either
            // value no tool is touched at all.
            val config = enterpriseConfigManager.config.value ?: return@coroutineScope
            val configPath = config.configPath ?: return@coroutineScope

            for ((channelId, toolInstance) in toolInstancesByChannelId) {
                val enterpriseExtension = enterpriseChannelExtensionModifier.enterprise(toolInstance.channel)
                // A channel without an enterprise extension counts as managed and is processed.
                val isUnmanaged = enterpriseExtension?.isUnmanaged ?: false
                if (isUnmanaged) {
                    Logger.info("Tool ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} is unmanaged, skipping TBE configuration")
                    continue
                }

                // The app type comes from the extension-aware provider rather than tool.toolId,
                // which reconfigureIfNeeded uses, so the two methods may look up options under
                // different keys.
                val appTypeAndBuild = AppTypeAndBuild(
                    toolId = enterpriseAppTypeProvider.provideAppTypeFromExtension(toolInstance),
                    build = toolInstance.tool.buildNumber
                )
                // The IDE modes are worked out again on every iteration, from the channel
                // extension modifier.
                val currentIdeModes = enterpriseIdeModesProvider.currentSetupToIdeMode(enterpriseChannelExtensionModifier)
                // The lookup also takes the current IDE modes into account, unlike the exact map
                // lookup in reconfigureIfNeeded.
                val initialOptions = options.getToolOptionsByAppTypeAndBuildIdeModeAware(appTypeAndBuild, currentIdeModes)
                Logger.debug { "Initial options for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} are $initialOptions" }
                val filteredReconfigurators = toolReconfigurators.filter { it.isToolSupported(appTypeAndBuild, toolInstance) }
                Logger.info { "Reconfigurators selected for ${toolInstance.tool.toolId}: ${filteredReconfigurators.map { it::class.simpleName }}" }
                Logger.info { "Starting preconfigure step for ${toolInstance.tool.toolId}" }
                // Preconfigure runs sequentially in the parent coroutine, so it completes for this
                // tool before its reconfigure job starts and before the next tool is examined.
                filteredReconfigurators.forEach { reconfigurator ->
                    reconfigurator.preconfigure(toolInstance, channelId, initialOptions, toolManager)
                }
                Logger.info { "End of preconfigure step for ${toolInstance.tool.toolId}" }
                // Launch is blocked if at least one selected reconfigurator reports
                // isLaunchProhibited; with an empty selection, any returns false and launch stays
                // allowed.
                val shouldProhibitLaunch = filteredReconfigurators.any { it.isLaunchProhibited }
                if (shouldProhibitLaunch) {
                    launchRestrictionManager.prohibitLaunch(
                        channelId = channelId,
                        reason = LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE
                    )
                }
                // The reconfigure step runs as a child of coroutineScope, so steps for different
                // tools can overlap while the loop keeps going.
                launch {
                    Logger.info { "Starting reconfigure step for ${toolInstance.tool.toolId}" }
                    // Selected reconfigurators run one after another inside this job, all with the
                    // same options and configPath.
                    if (filteredReconfigurators.isNotEmpty()) {
                        filteredReconfigurators.forEach { reconfigurator ->
                            reconfigurator.reconfigure(
                                toolInstance, channelId, initialOptions,
                                configPath, toolManager
                            )
                        }
                    } else if (
                        toolInstance.tool.toolId != WellKnownApplications.toolbox
                        && toolInstance.tool.toolId != WellKnownApplications.jetBrainsClient
                    ) {
                        // When no reconfigurator supports the tool, only the IDE-expiration
                        // notification is applied to the instance. Toolbox itself and the
                        // JetBrains client are left out of this.
                        toolManager.changeToolInstance(channelId) { t ->
                            enterpriseToolInstanceUpdater
                                .updateToolInstanceWithRestrictionNotification(
                                    t,
                                    initialOptions.notifications.ideExpiration
                                )
                        }
                    }
                    Logger.info { "End of reconfigure step for ${toolInstance.tool.toolId}" }
                }
            }
        }
    }

    /**
     * Reapply forced values.
     */
    suspend fun reconfigureIfNeeded(
        toolInstancesByChannelId: Map<ChannelId, ToolInstance>,
        options: Map<AppTypeAndBuild, ToolV2>
    ) {
        // Exceptions thrown in a launched job propagate here and cancel the jobs still running for
        // other tools.
        coroutineScope {
            for ((channelId, toolInstance) in toolInstancesByChannelId) {
                val enterpriseExtension = enterpriseChannelExtensionModifier.enterprise(toolInstance.channel)
                val isUnmanaged = enterpriseExtension?.isUnmanaged ?: false
                if (isUnmanaged) {
                    Logger.info("The following tool ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} is unmanaged, skipping TBE configuration")
                    continue
                }

                // Here the config is checked inside the loop, after the unmanaged check. A missing
                // value stops the remaining tools, but jobs already launched for earlier tools
                // still run to completion before the scope returns.
                val config = enterpriseConfigManager.config.value ?: return@coroutineScope
                val configPath = config.configPath ?: return@coroutineScope
                val appTypeAndBuild = AppTypeAndBuild(
                    toolId = toolInstance.tool.toolId,
                    build = toolInstance.tool.buildNumber
                )
                // Forced options need an exact entry for the raw toolId and build; tools without
                // one are skipped without a prohibition or a job.
                val option = options[appTypeAndBuild] ?: continue
                Logger.debug { "Initial options for forced reconfigure ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} are $option" }

                // The model is read fresh for each tool, so state changes made by jobs that are
                // already running can be seen here.
                val model = toolManager.model.value

                // A tool that is already pending configuration gets neither a new launch
                // prohibition nor a second reapplication.
                if (model[channelId] is ChannelState.ConfigurationPending) {
                    Logger.info(
                        "Skip TBE forced settings reapplication since ${toolInstance.channel.displayNameWithVersion(
                            toolInstance.tool
                        )} is already in the `ConfigurationPending` state"
                    )
                    continue
                }

                // Unlike reconfigure, the prohibition here is applied to every tool that gets this
                // far, whatever the reconfigurators report, and before any work is launched.
                launchRestrictionManager.prohibitLaunch(
                    channelId = channelId,
                    reason = LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE
                )

                launch {
                    // Supported reconfigurators are filtered inside the job and called
                    // sequentially. Tools with no supporting reconfigurator still have their
                    // launch prohibited above.
                    toolReconfigurators.filter {
                        it.isToolSupported(appTypeAndBuild, toolInstance)
                    }.forEach {
                        it.reconfigureIfNeeded(toolInstance, channelId, option, configPath, toolManager)
                    }
                }
            }
        }
    }


}
