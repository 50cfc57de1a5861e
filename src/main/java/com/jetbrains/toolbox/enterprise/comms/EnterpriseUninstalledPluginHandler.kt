/*
 * Handles an IDE's report that the user uninstalled an enterprise plugin. It looks up the
 * reporting IDE's channel and tool instance through ToolManager. It then replaces that instance's
 * channel so the matching enterprise plugin entry is marked uninstalled by the user. The
 * enterprise client plugin itself is refused, and each failed lookup is logged and answered with
 * an HTTP error instead of a change.
 */
package com.jetbrains.toolbox.enterprise.comms

import com.intellij.station.comms.common.StationHttpException
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.StationRestServiceHandler
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionImplModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.FrontendEnterpriseChannelExtensionImplModifier
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import org.tinylog.Logger

class EnterpriseUninstalledPluginHandler(
  private val toolManager: ToolManager,
  discoveryService: DiscoveryService,
) :
  StationRestServiceHandler<EnterpriseUninstalledPluginInfo.UninstalledPlugin, Unit>(discoveryService) {
  /**
   * Links this handler to the endpoint path and the request and response serializers declared in
   * EnterpriseUninstalledPluginInfo.
   */
  override val metaInfo: ServiceMetaInfo<EnterpriseUninstalledPluginInfo.UninstalledPlugin, Unit>
    get() = EnterpriseUninstalledPluginInfo

  override suspend fun handle(request: EnterpriseUninstalledPluginInfo.UninstalledPlugin, fromIde: IdeConnection) {
    Logger.debug { "Handling EnterpriseUninstalledPlugin with $request fromIde $fromIde" }

    // This check runs before any lookup, so a request naming the enterprise client plugin gets a
    // 500 and the model is never touched.
    if (request.uninstalledPluginId == "org.jetbrains.toolbox-enterprise-client") {
      Logger.info { "Can't mark IDES plugin as an uninstalled" }
      throw StationHttpException(500, "Can't mark IDES plugin as an uninstalled")
    }

    val channelId = toolManager.tryFindChannelId(fromIde) ?: run {
      Logger.info { "Can't detect channel for a given IDE" }
      throw StationHttpException(404, "Can't detect channel for a given IDE")
    }
    // A channel id can resolve yet have no model entry, or an entry that does not convert to a
    // tool instance; both cases return the same 404 message.
    val channelState = toolManager.model.value[channelId] ?: run {
      Logger.info { "Can't detect a tool instance for $channelId" }
      throw StationHttpException(404, "Can't detect a tool instance for $channelId")
    }
    val toolInstance = channelState.toToolInstanceOrNull() ?: run {
      Logger.info { "Can't detect a tool instance for $channelId" }
      throw StationHttpException(404, "Can't detect a tool instance for $channelId")
    }

    // Only the request flag decides which modifier rewrites the channel extension.
    val enterpriseChannelModifier: EnterpriseChannelExtensionModifier = if (request.isIdeRunningAsFrontend) {
      FrontendEnterpriseChannelExtensionImplModifier()
    } else {
      EnterpriseChannelExtensionImplModifier()
    }

    // The lambda receives the current instance and copies it with only the channel replaced. If no
    // plugin id matches, the list keeps the same entries.
    toolManager.changeToolInstance(channelId) {
      val oldInstance = it
      val oldChannel = oldInstance.channel

      return@changeToolInstance oldInstance.copy(
        channel = enterpriseChannelModifier.withModifiedExtension(oldChannel) {
          // Flag the matching plugin as uninstalled, leaving the others untouched
          it.copyCustomized(
            enterpriseInstalledPlugins = it.enterpriseInstalledPlugins.map { 
              // Compares the string id exactly: for a request id "a" and plugins "a" and "b", only
              // "a" is flagged, and every duplicate "a" entry is flagged too.
              if (it.pluginId.id == request.uninstalledPluginId) {
                it.copy(isUninstalledByUser = true)
              } else it
            },
          )
        }
      )
    }
  }
}
