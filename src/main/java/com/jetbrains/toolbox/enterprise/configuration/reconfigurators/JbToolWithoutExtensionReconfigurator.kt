/*
 * Supplies the enterprise hooks for tools that `applicationInfoService` tags as IntelliJ-based or
 * JetBrains products configurable by enterprise settings, but that carry no IntelliJ extension.
 * The only setting it acts on is the IDE expiration notification from the `ToolV2` options.
 * `preconfigure` writes that notification into the channel's tool through the tool manager.
 * `createFirstTimeConfigurator` wraps it in a one-step multistep configurator. `reconfigure` does
 * nothing, and launching is never prohibited.
 */
package com.jetbrains.toolbox.enterprise.configuration.reconfigurators

import com.jetbrains.toolbox.enterprise.EnterpriseConfigurable
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseMultistepToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.configuration.SingleToolReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.rd.EnterpriseAppTypeProvider
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.intellij.getIntellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.IntelliJBasedOrJBProduct
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path
import org.jetbrains.annotations.VisibleForTesting

/**
 * Reconfigurator for JetBrains tools configurable by TBE that have no IntelliJ extension. It does not support any kind of
 * reconfiguration and only applies the IDE expiration restriction notification.
 */
@VisibleForTesting
class JbToolWithoutExtensionReconfigurator(
  private val applicationInfoService: ApplicationInfoService,
  private val enterpriseToolInstanceUpdater: EnterpriseToolInstanceUpdater,
  private val enterpriseToolConfigurationStepsFactory: EnterpriseToolConfigurationStepsFactory,
  private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
  private val enterpriseAppTypeProvider: EnterpriseAppTypeProvider
) : SingleToolReconfigurator {
  /**
   * The null-extension check keeps tools that do have an IntelliJ extension out of this
   * reconfigurator; both the tag lookup by tool id and that check must pass.
   */
  override fun isToolSupported(appTypeAndBuild: AppTypeAndBuild, toolInstance: ToolInstance): Boolean =
    applicationInfoService.hasTags(
      appTypeAndBuild.toolId,
      IntelliJBasedOrJBProduct, EnterpriseConfigurable
    ) && toolInstance.tool.getIntellijExtension() == null

  /**
   * Fixed at false, so choosing this reconfigurator never blocks the tool from starting.
   */
  override val isLaunchProhibited: Boolean
    get() = false

  override suspend fun preconfigure(
    toolInstance: ToolInstance,
    channel: ChannelId,
    options: ToolV2,
    toolManager: ToolManager
  ) {
    // The update lambda receives the tool currently stored for the channel and returns what the
    // updater produces from it with the expiration notification applied.
    toolManager.changeToolInstance(channel) { tool ->
      enterpriseToolInstanceUpdater.updateToolInstanceWithRestrictionNotification(
        tool,
        options.notifications.ideExpiration
      )
    }
  }

  override suspend fun reconfigure(
    toolInstance: ToolInstance,
    channel: ChannelId,
    options: ToolV2,
    configPath: Path,
    toolManager: ToolManager
  ) {
    // no reconfiguration support
  }

  override suspend fun createFirstTimeConfigurator(
    toolInstance: ToolInstance,
    options: ToolV2,
    configPath: Path
  ): EnterpriseMultistepToolConfigurator {
    // The list holds exactly one step, so first-time configuration consists only of applying the
    // expiration notification.
    val configuratorSteps =
      listOf(enterpriseToolConfigurationStepsFactory.createRestrictionNotificationConfigurationStep(options.notifications.ideExpiration))

    return EnterpriseMultistepToolConfigurator(
      steps = configuratorSteps,
      enterpriseChannelExtensionModifier = enterpriseChannelExtensionModifier,
      enterpriseAppTypeProvider = enterpriseAppTypeProvider
    )
  }
}
