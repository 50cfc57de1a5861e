/*
 * Handles install-plugin protocol requests by reading the plugin coordinates from the URI query
 * and installing that plugin into matching installed tools. It first requires a pluginId,
 * enterprise machine configuration and an active account. Matching tools are those tagged
 * IntelliJBasedOrJBProduct that have an intellijExtension. For each one, installPlugin looks up
 * the available tool info, asks EnterprisePluginDownloadUrlResolver for a download URL, and passes
 * an EnterprisePluginInstallationToolConfigurator to ToolManager.reconfigure for that tool's
 * channel. When the ecosystem is OTHER, each tool is launched right after its install call.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJToolRestarter
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.Ecosystem
import com.jetbrains.toolbox.tools.IntelliJBasedOrJBProduct
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull

import java.net.URI

import org.tinylog.kotlin.Logger

class EnterpriseInstallPluginProtocolHandler(
  private val toolManager: ToolManager,
  private val availableToolsFacade: AvailableToolsFacade,
  private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val enterprisePluginInstallationManager: EnterprisePluginInstallationManager,
  private val enterprisePluginDownloadUrlResolver: EnterprisePluginDownloadUrlResolver,
  private val enterpriseIntelliJToolRestarter: EnterpriseIntelliJToolRestarter,
  private val processLauncher: ProcessLauncher,
  private val applicationInfoService: ApplicationInfoService,
) : ProtocolHandler {

  /**
   * Only the URI host is compared, so the scheme, path and query play no part in routing here.
   */
  override suspend fun canHandle(uri: URI): Boolean = uri.host == "install-plugin"

  override suspend fun handle(uri: URI) {
    val params = uri.parseQuery()
    val pluginId = params["pluginId"]
    val pluginVersion = params["version"]
    val channel = params["channel"]
    val source = params["source"]
    // The ecosystem defaults to JB_IDE when the parameter is absent; valueOf needs the exact enum
    // constant name, for example ecosystem=OTHER.
    val ecosystem = params["ecosystem"]?.let { Ecosystem.valueOf(it) } ?: Ecosystem.JB_IDE

    // pluginId is the only required parameter; version, channel and source may each be null and
    // are converted inside the loop below.
    if (pluginId == null) {
      Logger.warn("Required parameter 'pluginId' is missed")
      return
    }

    // Organization config is checked before the account, and each check reads the current state
    // value once for this request.
    val machineConfig = enterpriseConfigManager.config.value?.machineConfig
    if (machineConfig == null) {
      Logger.warn("JetBrains IDE Services is not configured for your machine. Please join the organization first")
      return
    }

    val activeAccount = enterpriseAccountProvider.activeAccount.value
    if (activeAccount == null) {
      Logger.warn("JetBrains IDE Services is not configured for your machine. Please log in the organization first")
      return
    }

    // Pairs each channel id with its tool instance, dropping states that are not instances. It
    // then keeps only tools tagged IntelliJBasedOrJBProduct whose tool, cast to EphemeralTool, has
    // a non-null intellijExtension.
    val installedToolInstances = toolManager.model.value
      .mapNotNull { (id, toolState) -> toolState.toToolInstanceOrNull()?.let { id to it } }
      .filter { (_, toolInstance) ->
        applicationInfoService.hasTag(toolInstance.tool.toolId, IntelliJBasedOrJBProduct) &&
        (toolInstance.tool as EphemeralTool).intellijExtension != null
      }

    // With no matching tool the request ends here and nothing is logged.
    if (installedToolInstances.isEmpty()) {
      return
    }

    installedToolInstances.forEach { (channelId, toolInstance) ->
      val pluginVersionBuildNumber = pluginVersion?.let { BuildNumber(it) }
      // A missing channel parameter falls back to EnterprisePluginChannel.stable, while a missing
      // version or source stays null.
      val pluginChannel = channel?.let { EnterprisePluginChannel(it) } ?: EnterprisePluginChannel.stable
      val pluginSource = source?.let { EnterprisePluginSource(it) }

      installPlugin(
        channelId = channelId,
        toolInstance = toolInstance,
        machineConfig = machineConfig,
        pluginId = PluginId(pluginId),
        pluginVersion = pluginVersionBuildNumber,
        pluginChannel = pluginChannel,
        pluginSource = pluginSource
      )

      // Tools outside the JetBrains IDE ecosystem are launched after the plugin is installed
      if (ecosystem == Ecosystem.OTHER) {
        // The tool is launched once installPlugin has returned for it, including when
        // installPlugin returned early without installing anything.
        val args = ToolParameters.of(toolInstance)
        processLauncher.launch(args)
      }
    }
  }

  private suspend fun installPlugin(
    channelId: ChannelId,
    toolInstance: ToolInstance,
    machineConfig: TbeMachineConfig,
    pluginId: PluginId,
    pluginVersion: BuildNumber?,
    pluginChannel: EnterprisePluginChannel,
    pluginSource: EnterprisePluginSource?
  ) {
    // Ends the install for this tool with no log when its tool id is not found among the available
    // tools.
    val tools = availableToolsFacade.tools
    val availableToolInfo =
      tools.queryToolInfoOrNull(ToolPredicate.ByToolId(toolInstance.tool.toolId)) ?: return

    // productCode is null when the tool info has no IntelliJ properties, and the resolver then
    // receives a null code.
    val productCode = availableToolInfo.intelliJProperties?.productCode

    // A null URL from the resolver skips this tool quietly, and the loop in handle moves on to the
    // next tool.
    val pluginDownloadUrl = enterprisePluginDownloadUrlResolver.resolveUrl(
      config = machineConfig,
      toolId = toolInstance.tool.toolId,
      buildNumber = toolInstance.tool.buildNumber,
      productCode = productCode?.code,
      pluginId = pluginId,
      pluginVersion = pluginVersion,
      pluginChannel = pluginChannel,
      pluginSource = pluginSource?.value,
    ) ?: return

    val toolConfigurator = EnterprisePluginInstallationToolConfigurator(
      pluginId = pluginId,
      pluginDownloadUrl = pluginDownloadUrl,
      pluginVersion = pluginVersion,
      pluginChannel = pluginChannel,
      pluginSource = pluginSource,
      enterprisePluginInstallationManager = enterprisePluginInstallationManager,
      enterpriseIntelliJToolRestarter = enterpriseIntelliJToolRestarter,
    )
    // The configurator is applied to the channel id paired with this tool instance, so each
    // installed channel is reconfigured separately.
    toolManager.reconfigure(
      channelId = channelId,
      reconfigurator = toolConfigurator
    )
  }
}
