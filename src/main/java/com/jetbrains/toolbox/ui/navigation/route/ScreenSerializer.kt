/*
 * Converts navigation Screen objects to and from strings of the form "/route?key=value&key=value",
 * and back again. serialize picks a Route constant and a map of Parameters for each supported
 * Screen subtype, drops null values, URL-encodes the rest as UTF-8, and writes enum names with a
 * lower-case first letter. deserialize reverses this: it splits off the query, matches the route
 * and the keys by name ignoring case, URL-decodes the values and rebuilds the Screen. Unknown
 * routes, undecodable values and missing mandatory parameters are logged as warnings and produce
 * null rather than an exception. Flags written only when true, and omitted tabs, come back as
 * false or as a fixed default.
 */
package com.jetbrains.toolbox.ui.navigation.route

import com.jetbrains.toolbox.UIEvent.GatewayNewEnvFormExpansion
import com.jetbrains.toolbox.common.extensions.filterNotNullValues
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.datamodel.LicenseAgreement
import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.tools.model.WhatsNewLink
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.route.Route.Parameters
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentTab
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.ui.views.tools.available.AvailableToolDetailsTabs
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.NoSuchElementException
import org.tinylog.kotlin.Logger

class ScreenSerializer {

  /**
   * Returns null for any Screen subtype without a branch below. Map values may be null here
   * because they are filtered out before encoding. For example, Screen.Main becomes just "/main".
   */
  fun serialize(screen: Screen): String? {
    val (route, queryParams) = when (screen) {
      is Screen.Main -> Route.Main to emptyMap<Parameters, String?>()
      is Screen.Settings -> Route.Settings to buildMap {
        // The tab is stored by enum name. deserialize matches it ignoring case and falls back to
        // SettingsTabs.Settings when the tab is absent or unknown. Its second constructor argument
        // is passed as null, so that value does not survive the round trip.
        put(Parameters.Tab, screen.initialSelectedTab.decapitalizedName)
        // Written only when true. On the way back a missing key gives null.toBoolean(), which is
        // false, so both cases agree.
        if (screen.navigateBackOnLogin) put(Parameters.NavigateBackOnLogin, "true")
      }
      is Screen.TestWhatsNew -> Route.TestWhatsNew to emptyMap<Parameters, String?>()
      is Screen.InstalledToolMeta -> Route.InstalledTool to buildMap {
        // Adds ProviderId and EnvironmentId together, or neither when the screen has no
        // environment.
        screen.devEnvironmentId.addTo(this)
        put(Parameters.ChannelId, screen.data.channelId.value)
        put(Parameters.ToolId, screen.data.toolId.value)
        put(Parameters.BuildId, screen.data.buildNumber.value)
        put(Parameters.ToolName, screen.data.toolName)
        put(Parameters.VersionName, screen.data.toolVersion)
      }
      is Screen.NewAvailableTool -> Route.NewAvailableTool to buildMap {
        screen.devEnvironmentId.addTo(this)
        put(Parameters.ToolId, screen.toolId.value)
        put(Parameters.ToolName, screen.toolName)
        put(Parameters.Tab, screen.initialSelectedTab.decapitalizedName)
      }
      is Screen.NewToolVersions -> Route.NewToolVersions to buildMap {
        screen.devEnvironmentId.addTo(this)
        put(Parameters.ToolId, screen.toolId.value)
        put(Parameters.ToolName, screen.toolName)
      }
      is Screen.ThirdParty -> Route.ThirdParty to emptyMap<Parameters, String?>()
      is Screen.KitchenSink -> Route.KitchenSink to emptyMap<Parameters, String?>()
      is Screen.Recents -> Route.Recents to emptyMap<Parameters, String?>()
      is Screen.EndUserAgreement -> Route.EndUserAgreement to emptyMap<Parameters, String?>()
      is Screen.LicenseAgreement -> Route.LicenseAgreement to buildMap {
        put(Parameters.ToolName, screen.toolName)
        // The whole HTML text goes into the query string. URL encoding keeps any '&' or '=' inside
        // it from splitting the parameter.
        put(Parameters.LicenseAgreementContent, screen.licenseAgreement.fullHtml)
        // Written only when required. A missing key reads back as not required.
        if (screen.licenseAgreement.required) put(Parameters.LicenseAgreementRequired, "true")
      }
      is Screen.ProposeEnterpriseConfig -> Route.ProposeEnterpriseConfig to buildMap {
        put(Parameters.ConfigUrl, screen.configUrl)
        // Stored under the key JoinAfter and read back into cwmConnectionAfterJoin. Absent means
        // false.
        if (screen.cwmConnectionAfterJoin) put(Parameters.JoinAfter, "true")
      }
      is Screen.WhatsNewInAvailableTool -> Route.WhatsNewInAvailableTool to buildMap {
        screen.devEnvironmentId.addTo(this)
        put(Parameters.ToolId, screen.distributionId.toolId.value)
        put(Parameters.VersionName, screen.distributionId.versionName)
        put(Parameters.BuildId, screen.distributionId.buildNumber.value)
        put(Parameters.ToolName, screen.toolName)
      }
      is Screen.WhatsNewInInstalledTool -> Route.WhatsNewInInstalledTool to buildMap {
        screen.devEnvironmentId.addTo(this)
        put(Parameters.ToolName, screen.toolName)
        put(Parameters.VersionName, screen.toolVersion)
        put(Parameters.BuildId, screen.toolBuildNumber.value)
        put(Parameters.ChannelId, screen.channelId.value)
        // Unlike the flags above, this is always written, as "true" or "false".
        put(Parameters.DisplayForUpdate, screen.displayForUpdate.toString())
      }
      is Screen.WhatsNewInApp -> Route.WhatsNewInApp to emptyMap<Parameters, String?>()
      is Screen.WhatsNewInCurrentApp -> Route.WhatsNewInCurrentApp to buildMap {
        put(Parameters.NameAndVersion, screen.nameAndVersion)
        // Content and link fields may be null and are then dropped by filterNotNullValues.
        // deserialize rebuilds a WhatsNew whenever content or a link URL is present.
        screen.whatsNew?.let { whatsNew ->
          put(Parameters.WhatsNewContent, whatsNew.fullHtml)
          whatsNew.link?.let {
            put(Parameters.WhatsNewLinkUrl, it.url)
            put(Parameters.WhatsNewLinkText, it.text)
          }
        }
      }
      is Screen.LeftoverIDEDirectories -> Route.LeftoverIDEDirectories to buildMap {
        screen.devEnvironmentId.addTo(this)
      }
      is Screen.FrontendToolsCleanup -> Route.FrontendToolsCleanup to emptyMap<Parameters, String?>()
      is Screen.ModalAction -> Route.ModalAction to buildMap {
        put(Parameters.Message, screen.message)
      }
      is Screen.Onboarding -> Route.Onboarding to emptyMap<Parameters, String?>()
      is Screen.GatewayPlugins -> Route.Plugins to emptyMap<Parameters, String?>()
      is Screen.GatewayAboutPlugin -> Route.AvailablePlugin to buildMap {
        put(Parameters.PluginId, screen.pluginId.id)
        put(Parameters.PluginName, screen.pluginName)
      }
      is Screen.Welcome -> Route.Welcome to buildMap {
        put(Parameters.ChannelId, screen.channelId.value)
        put(Parameters.ToolName, screen.toolName)
        put(Parameters.VersionName, screen.versionName)
      }
      is Screen.GatewayProvider -> Route.RemoteDevProvider to buildMap {
        put(Parameters.ProviderId, screen.providerId.id)
        // Only put if it's not the default
        if (screen.initialExpanded != GatewayNewEnvFormExpansion.ExpandedIfNoEnvironments) {
          // Read back with valueOf, which needs the exact constant name, unlike the
          // case-insensitive lookups used elsewhere. An unparseable value falls back to
          // ExpandedIfNoEnvironments.
          put(Parameters.InitialExpanded, screen.initialExpanded.toString())
        }
      }
      is Screen.GatewayEnvironment -> Route.RemoteDevEnvironment to buildMap {
        screen.devEnvironmentId.addTo(this)
        put(Parameters.Tab, screen.initialSelectedTab.decapitalizedName)
      }
      is Screen.Subscription -> Route.Subscription to mapOf(
        Parameters.SubscriptionId to screen.subscriptionId.value
      )
      is Screen.RhizomeBacked -> Route.Rhizome to mapOf(
        Parameters.RhizomeId to screen.id,
      )
      else -> return null
    }
    // Values are encoded with URLEncoder, so a space becomes '+', which URLDecoder turns back into
    // a space. For example, ToolName "My IDE" yields "toolName=My+IDE". Entries are joined with
    // '&' in the map's iteration order.
    val queryString = queryParams
      .filterNotNullValues()
      .entries.joinToString("&") { (key, value) ->
        "${key.decapitalizedName}=${
          URLEncoder.encode(
            value,
            StandardCharsets.UTF_8
          )
        }"
      }
    // The '?' is added only when at least one parameter survived filtering. Screen.Settings on tab
    // SettingsTabs.Settings, for example, gives "/settings?tab=settings".
    return buildString {
      append("/")
      append(route.decapitalizedName)
      if (queryString.isNotEmpty()) append("?$queryString")
    }
  }

  /**
   * Only the first character is lower-cased, so "InstalledTool" becomes "installedTool". Lookups
   * in deserialize ignore case, so any casing parses back.
   */
  private val <T : Enum<T>> T.decapitalizedName: String
    get() = name.replaceFirstChar { it.lowercase() }

  /**
   * Writes both keys or none. This pairing is what getDevEnvironmentId relies on when it reads
   * them back.
   */
  private fun DevEnvironmentId?.addTo(queryParams: MutableMap<Parameters, String?>) {
    this?.let {
      queryParams[Parameters.ProviderId] = providerId.id
      queryParams[Parameters.EnvironmentId] = environmentId
    }
  }

  /**
   * Yields null unless both keys are present. Callers decide whether that is allowed: only the
   * RemoteDevEnvironment route turns null into an error.
   */
  private fun Map<Parameters, String>.getDevEnvironmentId(): DevEnvironmentId? {
    val providerId = this[Parameters.ProviderId] ?: return null
    val environmentId = this[Parameters.EnvironmentId] ?: return null
    return DevEnvironmentId(DevEnvironmentProviderId(providerId), environmentId)
  }

  @Suppress("KotlinConstantConditions")
  fun deserialize(value: String): Screen? {
    // Splits at the first '?' only. For example, "/settings?tab=about" gives path "/settings" and
    // query "tab=about", and a string without '?' gives a null query.
    val (path, queryString) = value.split("?", limit = 2).let { it.first() to it.getOrNull(1) }
    // Removes every leading slash, not just one, before the route name is matched.
    val routeString = path.trimStart('/')
    // Matches the route name ignoring case. An unknown route is logged and ends deserialization
    // with null.
    val route = Route.values().find { routeString.equals(it.name, true) } ?: run {
      Logger.warn("Failed to deserialize path: '$value'. Unknown route '$path'")
      return null
    }
    // Each pair is split at its first '='. Pairs without '=' are skipped. Unknown keys make the
    // safe call yield null, so they are dropped without being decoded. For a repeated key, toMap
    // keeps the last value.
    val queryParams = queryString
      ?.split("&")
      ?.mapNotNull { param ->
        val (key, value) = param.split("=", limit = 2).takeIf { it.size == 2 } ?: return@mapNotNull null
        val keyEnum = Parameters.values().find { key.equals(it.name, true) }
        keyEnum?.to(
          try {
            URLDecoder.decode(value, StandardCharsets.UTF_8)
          } catch (e: IllegalArgumentException) {
            Logger.warn("Failed to deserialize route: '$value': ${e.message}")
            // This return exits deserialize itself, not just the lambda, so one malformed
            // percent-escape rejects the whole string.
            return null
          }
        )
      }
      ?.toMap()
      ?: emptyMap()
    // getValue throws NoSuchElementException for a missing key. The catch below turns that, and
    // the explicit throws for the environment and Rhizome routes, into a logged null.
    return try {
      when (route) {
        Route.Main -> Screen.Main
        Route.Settings -> Screen.Settings(
          SettingsTabs.values().find {
            it.name.equals(queryParams[Parameters.Tab], true)
          } ?: SettingsTabs.Settings,
          null,
          queryParams[Parameters.NavigateBackOnLogin].toBoolean(),
        )
        // Every field of InstalledToolData is mandatory here. The environment is optional.
        Route.InstalledTool -> Screen.InstalledToolMeta(
          devEnvironmentId = queryParams.getDevEnvironmentId(),
          InstalledToolData(
            channelId = ChannelId(queryParams.getValue(Parameters.ChannelId)),
            toolId = ToolId(queryParams.getValue(Parameters.ToolId)),
            buildNumber = BuildNumber(queryParams.getValue(Parameters.BuildId)),
            toolName = queryParams.getValue(Parameters.ToolName),
            toolVersion = queryParams.getValue(Parameters.VersionName),
          )
        )
        // The tab falls back to Overview when absent or unrecognised.
        Route.NewAvailableTool -> Screen.NewAvailableTool(
          devEnvironmentId = queryParams.getDevEnvironmentId(),
          toolId = ToolId(queryParams.getValue(Parameters.ToolId)),
          toolName = queryParams.getValue(Parameters.ToolName),
          initialSelectedTab = AvailableToolDetailsTabs.values().find {
            it.name.equals(queryParams[Parameters.Tab], true)
          } ?: AvailableToolDetailsTabs.Overview
        )
        Route.NewToolVersions -> Screen.NewToolVersions(
          devEnvironmentId = queryParams.getDevEnvironmentId(),
          toolName = queryParams.getValue(Parameters.ToolName),
          toolId = ToolId(queryParams.getValue(Parameters.ToolId)),
        )
        Route.ThirdParty -> Screen.ThirdParty
        Route.KitchenSink -> Screen.KitchenSink
        Route.Recents -> Screen.Recents
        Route.EndUserAgreement -> Screen.EndUserAgreement
        // Content is mandatory, while the tool name is optional and replaced by a fixed default
        // when missing.
        Route.LicenseAgreement -> Screen.LicenseAgreement(
          licenseAgreement = LicenseAgreement(
            queryParams.getValue(Parameters.LicenseAgreementContent),
            queryParams[Parameters.LicenseAgreementRequired].toBoolean()
          ),
          toolName = queryParams[Parameters.ToolName] ?: "",
        )
        Route.ProposeEnterpriseConfig -> Screen.ProposeEnterpriseConfig(
          configUrl = queryParams.getValue(Parameters.ConfigUrl),
          cwmConnectionAfterJoin = queryParams[Parameters.JoinAfter].toBoolean(),
        )
        Route.WhatsNewInAvailableTool -> Screen.WhatsNewInAvailableTool(
          distributionId = DistributionId(
            toolId = ToolId(queryParams.getValue(Parameters.ToolId)),
            versionName = queryParams.getValue(Parameters.VersionName),
            buildNumber = BuildNumber(queryParams.getValue(Parameters.BuildId)),
          ),
          devEnvironmentId = queryParams.getDevEnvironmentId(),
          toolName = queryParams.getValue(Parameters.ToolName),
        )
        // A missing DisplayForUpdate reads as false, although serialize always writes it.
        Route.WhatsNewInInstalledTool -> Screen.WhatsNewInInstalledTool(
          toolName = queryParams.getValue(Parameters.ToolName),
          toolVersion = queryParams.getValue(Parameters.VersionName),
          toolBuildNumber = BuildNumber(queryParams.getValue(Parameters.BuildId)),
          channelId = ChannelId(queryParams.getValue(Parameters.ChannelId)),
          displayForUpdate = queryParams[Parameters.DisplayForUpdate].toBoolean(),
          devEnvironmentId = queryParams.getDevEnvironmentId(),
        )
        Route.WhatsNewInApp -> Screen.WhatsNewInApp
        Route.WhatsNewInCurrentApp -> Screen.WhatsNewInCurrentApp(
          nameAndVersion = queryParams.getValue(Parameters.NameAndVersion),
          whatsNew = queryParams[Parameters.WhatsNewContent].let { content ->
            val link = queryParams[Parameters.WhatsNewLinkUrl]?.let { linkUrl ->
              WhatsNewLink(
                url = linkUrl,
                text = queryParams.getValue(Parameters.WhatsNewLinkText),
              )
            }
            // A link URL without link text has already thrown inside getValue, which makes the
            // whole result null. Here a WhatsNew is built if either part exists.
            if (content != null || link != null) {
              WhatsNew(fullHtml = content, link = link)
            } else {
              null
            }
          },
        )
        Route.LeftoverIDEDirectories -> Screen.LeftoverIDEDirectories(queryParams.getDevEnvironmentId())
        Route.FrontendToolsCleanup -> Screen.FrontendToolsCleanup
        Route.ModalAction -> Screen.ModalAction(queryParams.getValue(Parameters.Message))
        // Built with its default constructor arguments, since serialize writes no parameters for
        // it.
        Route.Onboarding -> Screen.Onboarding()
        Route.Plugins -> Screen.GatewayPlugins
        Route.AvailablePlugin -> Screen.GatewayAboutPlugin(
          pluginId = PluginId(queryParams.getValue(Parameters.PluginId)),
          pluginName = queryParams.getValue(Parameters.PluginName)
        )
        Route.Welcome -> Screen.Welcome(
          channelId = ChannelId(queryParams.getValue(Parameters.ChannelId)),
          toolName = queryParams.getValue(Parameters.ToolName),
          versionName = queryParams.getValue(Parameters.VersionName),
        )
        Route.RemoteDevProvider -> {
          // A missing or unparseable value falls back to the same default that serialize omits
          // from the string.
          val initialExpanded = queryParams[Parameters.InitialExpanded]?.let {
            try {
              GatewayNewEnvFormExpansion.valueOf(it)
            } catch (ignored: IllegalArgumentException) {
              null
            }
          } ?: GatewayNewEnvFormExpansion.ExpandedIfNoEnvironments

          Screen.GatewayProvider(
            providerId = DevEnvironmentProviderId(queryParams.getValue(Parameters.ProviderId)),
            initialExpanded = initialExpanded,
          )
        }
        // The only route where a missing environment is an error rather than null. The tab
        // defaults to Tools.
        Route.RemoteDevEnvironment -> Screen.GatewayEnvironment(
          devEnvironmentId = queryParams.getDevEnvironmentId()
            ?: throw NoSuchElementException("Missing mandatory query parameter '${Parameters.ProviderId}' or '${Parameters.EnvironmentId}'"),
          initialSelectedTab = GatewayEnvironmentTab.values().find {
            it.name.equals(queryParams[Parameters.Tab], true)
          } ?: GatewayEnvironmentTab.Tools
        )
        Route.TestWhatsNew -> Screen.TestWhatsNew
        Route.Subscription -> Screen.Subscription(
          subscriptionId = SubscriptionId(
            queryParams.getValue(Parameters.SubscriptionId)
          )
        )
        // Missing RhizomeId throws explicitly, so it is handled by the same catch as getValue
        // failures.
        Route.Rhizome -> Screen.RhizomeBacked(
          id = queryParams[Parameters.RhizomeId]
            ?: throw NoSuchElementException("Missing mandatory query parameter '${Parameters.RhizomeId}'"),
        )
      }
    } catch (e: NoSuchElementException) {
      // Covers every missing mandatory parameter, so callers see only null, never the exception.
      Logger.warn("Failed to deserialize route: '$value': ${e.message}")
      return null
    }
  }
}
