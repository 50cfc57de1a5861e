/*
 * Reapplies enterprise-forced settings to an IntelliJ-like tool only when a forced preparation
 * yields changes that need a restart. In that case, a terminator and a multistep configurator
 * built from the prepared steps go to the tool manager's `reconfigureClosed`. Otherwise, the
 * enterprise-configuration launch prohibition is lifted. All collaborators come from the passed
 * reconfigurator.
 */
package com.jetbrains.toolbox.enterprise.configuration.reconfigurators

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseMultistepToolConfigurator
import com.jetbrains.toolbox.enterprise.fus.EnterpriseFusContext
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.FrontendEnterpriseChannelExtensionImplModifier
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlin.coroutines.coroutineContext
import okio.Path
import org.tinylog.kotlin.Logger

internal suspend fun reconfigureIfNeeded(
  reconfigurator: IntellijLikeReconfigurator,
  toolInstance: ToolInstance,
  options: ToolV2,
  configPath: Path,
  toolManager: ToolManager,
  channel: ChannelId
) {
  // Null when the calling coroutine carries no `EnterpriseFusContext`; it is passed on unchanged
  // to the multistep configurator.
  val enterpriseFusContext = coroutineContext[EnterpriseFusContext]
  val reconfigurationPreparation = reconfigurator.prepareReconfiguration(
    toolInstance = toolInstance, options = options, configPath = configPath,
    forced = true,
  )
  // disabled plugin changes alone only count while the tool is not running
  val shouldRestartIDE =
    !(reconfigurationPreparation.updates.vmOptions.isNullOrEmpty() && !reconfigurationPreparation.updates.doesContainImmediateDisabledPluginsUpdate) ||
            !(reconfigurationPreparation.updates.disabledPlugins.isNullOrEmpty() && reconfigurationPreparation.updates.notDisabledPlugins.isNullOrEmpty() ||
                    reconfigurator.toolRunningStatusChecker.isRunning(toolInstance)) ||
            !reconfigurationPreparation.updates.requiredPlugins.isNullOrEmpty()
  // `&&` binds tighter than `||`, so a restart is needed in three cases: when VM options change or
  // an immediate disabled-plugins update exists; when the disabled or not-disabled plugin lists
  // are non-empty and the tool is not running; or when required plugins are non-empty. Example:
  // only `disabledPlugins = [p]` with the tool running gives false || false || false, so no
  // restart.
  if (shouldRestartIDE) {
    // Returning here also skips `allowLaunch`, so any launch prohibition on the channel stays as
    // it is.
    if (toolManager.model.value[channel] is ChannelState.ConfigurationPending) {
      Logger.info("Skip TBE forced settings reapplication since ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} is already in the `ConfigurationPending` state")
      return
    }

    Logger.info("TBE forced settings will be reapplied to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")

    // The order is VM options, disabled plugins, required plugins, then the configuration-ended
    // step, which receives the launch restriction manager. The factory may yield null steps; these
    // are dropped by `filterNotNull` below.
    val steps = listOf(
      reconfigurator.enterpriseToolConfigurationStepsFactory.createVmOptionsConfigurationStep(
        options.vmOptions,
        reconfigurationPreparation.vmOptionsChanges
      ),
      reconfigurator.enterpriseToolConfigurationStepsFactory.createDisabledPluginsConfigurationStep(
        reconfigurationPreparation.disabledPluginsToPersist,
        reconfigurationPreparation.notDisabledPluginsToPersist,
        reconfigurationPreparation.disabledPluginsChanges
      ),
      reconfigurator.enterpriseToolConfigurationStepsFactory.createRequiredPluginsConfigurationStep(
        options.enabledPlugins,
        reconfigurationPreparation.downloadedPlugins
      ),
      reconfigurator.enterpriseToolConfigurationStepsFactory.createConfigurationEndedStep(
        channel,
        reconfigurator.launchRestrictionManager
      )
    )

    val multistepToolConfigurator = EnterpriseMultistepToolConfigurator(
      steps.filterNotNull(),
      reconfigurator.enterpriseChannelExtensionModifier,
      reconfigurator.enterpriseAppTypeProvider,
      enterpriseFusContext,
    )
    // The boolean tells the factory whether the channel extension modifier is the frontend
    // implementation.
    val enterpriseToolTerminator =
      reconfigurator.enterpriseToolTerminatorFactory.createToolTerminator(
        reconfigurationPreparation.updates,
        reconfigurator.enterpriseChannelExtensionModifier is FrontendEnterpriseChannelExtensionImplModifier
      )

    val build = toolInstance.tool.buildNumber

    toolManager.reconfigureClosed(
      channelId = channel,
      terminator = enterpriseToolTerminator,
      reconfigurator = multistepToolConfigurator,
      buildNumber = build
    )
  } else {
    Logger.info("No forced TBE settings to reapply to ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")

    // Also reached when the only plugin changes are disabled-plugin lists on a running tool, as in
    // the example above.
    reconfigurator.launchRestrictionManager.allowLaunch(channel, LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE)
  }
}
