/*
 * Describes each destination the UI can navigate to as a value type that carries that
 * destination's parameters and exposes an id, an optional title and a stateRestorationKey that
 * defaults to the id. Most ids are getters built from constructor values, so parameters left out
 * of the id give equal ids for unequal screens. The allowNavigation flag is set per subclass
 * through the constructor. Three nested marker interfaces group screens so callers can test for
 * top-level screens, screens tied to a provider, and screens tied to an optional environment.
 */
package com.jetbrains.toolbox.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.feedjet.FeedjetBuilds
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitle
import com.jetbrains.toolbox.ui.views.GatewayEnvironmentTab
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.ui.views.tools.available.AvailableToolDetailsTabs
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

import org.jetbrains.crystal.decorations.HighlightTarget

/**
 * Subclasses that pass false are Onboarding, EndUserAgreement, LicenseAgreement, UnhandledError,
 * ProposeEnterpriseConfig, ModalAction and ProposeInstall; all others keep the default true.
 */
abstract class Screen(val allowNavigation: Boolean = true) {
  abstract val id: String
  /**
   * Only Settings overrides this, so its tab variants share one key while their ids differ.
   */
  open val stateRestorationKey: String
    get() = id
  /**
   * Stays null for screens that do not override it, such as Main, Onboarding, Settings and the
   * Gateway provider screens.
   */
  open val title: ViewTitle? = null

  data object Main : Screen(), TopLevelScreen {
    override val id: String
      get() = "Main"
  }

  /**
   * isEnterpriseBlockedScreen takes part in equality but not in the id, so both variants report
   * "onboarding".
   */
  data class Onboarding(val isEnterpriseBlockedScreen: Boolean = false) : Screen(false) {
    override val id: String
      get() = "onboarding"
  }

  data class WhatsNewInAvailableTool(
    val distributionId: DistributionId,
    val toolName: String,
    override val devEnvironmentId: DevEnvironmentId?
  ) : Screen(), Screen.RemoteEnvironmentScreen {
    /**
     * Only toolId and buildNumber go into the id; toolName and devEnvironmentId do not, so the
     * same build seen from two environments gets one id.
     */
    override val id: String
      get() = "What's New in available ${distributionId.toolId} ${distributionId.buildNumber}"
    override val title: ViewTitle
      get() = ViewTitle(trl("What's New in {{appName}}", "appName" to toolName))
  }

  data class WhatsNewInInstalledTool(
    val toolName: String,
    val toolVersion: String,
    val toolBuildNumber: BuildNumber,
    val channelId: ChannelId,
    val displayForUpdate: Boolean,
    override val devEnvironmentId: DevEnvironmentId?
  ) : Screen(), Screen.RemoteEnvironmentScreen {
    override val id: String
      get() = "What's New in installed $toolName $toolVersion build $toolBuildNumber"
    override val title: ViewTitle
      get() = ViewTitle(trl("What's New in {{appName}}", "appName" to toolName))

    companion object {
      // An environment id is built only when both providerId and environmentId are non-null; with
      // providerId "p" and environmentId null the screen gets a null devEnvironmentId.
      fun create(
        toolName: String, toolVersion: String, toolBuildNumber: BuildNumber, channelId: String,
        displayForUpdate: Boolean, providerId: String?, environmentId: String?
      ) = WhatsNewInInstalledTool(
        toolName, toolVersion, toolBuildNumber, ChannelId(channelId),
        displayForUpdate,
        if (providerId != null && environmentId != null) DevEnvironmentId.create(providerId, environmentId) else null
      )
    }
  }

  data class WhatsNewInCurrentApp(val nameAndVersion: String, val whatsNew: WhatsNew?) : Screen() {
    override val id: String
      get() = "What's New in $nameAndVersion"
    override val title: ViewTitle
      get() = ViewTitle(trl("What's New in {{appName}}", "appName" to nameAndVersion))
  }

  data object WhatsNewInApp : Screen() {
    override val id: String
      get() = "What's New in Toolbox App"
  }

  data object KitchenSink : Screen() {
    override val id: String
      get() = "Kitchen Sink"
    override val title: ViewTitle
      get() = ViewTitle(notr("Kitchen Sink"))
  }

  /**
   * The id uses only channelId; toolName and versionName appear only in the title.
   */
  data class Welcome(val channelId: ChannelId, val toolName: String, val versionName: String) : Screen() {
    override val id: String
      get() = "Welcome to $channelId"
    override val title: ViewTitle
      get() = ViewTitle(trl("Welcome to {{toolName}} {{versionName}}", "toolName" to toolName, "versionName" to versionName))
  }

  data class RhizomeBacked(override val id: String) : Screen(), TopLevelScreen

  data class Settings(
    val initialSelectedTab: SettingsTabs = SettingsTabs.Settings,
    val initialHighlightedField: HighlightTarget? = null,
    val navigateBackOnLogin: Boolean = false,
  ) : Screen() {
    /**
     * The selected tab name is embedded, e.g. the default tab gives "Toolbox App Settings
     * (Settings)".
     */
    override val id: String
      get() = "Toolbox App Settings (${initialSelectedTab.name})"
    override val stateRestorationKey: String
      get() = "Toolbox App Settings"
    /**
     * Declared in the body, so it is excluded from equals, hashCode and copy; a copied Settings
     * starts with false again.
     */
    internal var highlightConsumed = false
  }

  data class GatewayProvider(
    override val providerId: DevEnvironmentProviderId,
    val initialExpanded: UIEvent.GatewayNewEnvFormExpansion = UIEvent.GatewayNewEnvFormExpansion.ExpandedIfNoEnvironments,
  ) : Screen(), Screen.RemoteScreen, TopLevelScreen {
    /**
     * One extra buffer slot with DROP_OLDEST means tryEmit never fails for lack of room and only
     * the newest pending value is kept. Being a body property, each instance has its own flow, and
     * the flow is not part of equality.
     */
    val refresh = MutableSharedFlow<Boolean>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * A hint of which plugin version is in use.
     */
    val pluginVersion = MutableStateFlow(BuildNumber.ZERO)
    /**
     * initialExpanded is ignored here, so one provider always yields the same id.
     */
    override val id: String
      get() = "GatewayProvider-$providerId"
  }

  data class GatewayUiPage(
    override val providerId: DevEnvironmentProviderId,
    val pageModel: GatewayUiPageViewModel,
  ) : Screen(), RemoteScreen {
    /**
     * Recomputed on each read from the page title's current value, so the id follows that value if
     * it changes.
     */
    override val id: String
      get() = "GatewayUiPage-$providerId-${pageModel.pageWrapper.title.value}"
  }

  data class GatewayErrorMoreInfo(
    val providerId: DevEnvironmentProviderId,
    val backgroundColors: BackgroundColors,
    val error: Throwable,
    val restartAction: () -> Unit,
  ) : Screen() {
    /**
     * The error's hashCode separates ids for different errors. Equality also compares
     * restartAction, and lambdas compare by identity, so instances with separate lambdas are never
     * equal.
     */
    override val id: String
      get() = "GatewayErrorMoreInfo-$providerId-${error.hashCode()}"
  }

  data class GatewayEnvironment(
    override val devEnvironmentId: DevEnvironmentId,
    internal val initialSelectedTab: GatewayEnvironmentTab = GatewayEnvironmentTab.Tools,
  ) : Screen(), RemoteEnvironmentScreen, RemoteScreen {
    /**
     * Compose state seeded from initialSelectedTab; since it lives in the body, tab changes alter
     * neither equality nor the id.
     */
    internal val observableSelectedTab = mutableStateOf(initialSelectedTab)

    /**
     * Derived from the environment id, so this screen satisfies RemoteScreen without a separate
     * parameter.
     */
    override val providerId: DevEnvironmentProviderId
      get() = devEnvironmentId.providerId
    override val id: String
      get() = "GatewayEnvironment-$devEnvironmentId"
  }

  data class GatewayAboutPlugin(
    val pluginId: PluginId,
    val pluginName: String,
  ) : Screen() {
    override val id: String
      get() = "GatewayAvailablePlugin: $pluginId"
    override val title: ViewTitle
      get() = ViewTitle(notr(pluginName))
  }

  data object GatewayPlugins : Screen() {
    override val id: String
      get() = "GatewayPlugins"
    override val title: ViewTitle
      get() = ViewTitle(trl("Plugins"))
  }

  data class LeftoverIDEDirectories(override val devEnvironmentId: DevEnvironmentId?) : Screen(), RemoteEnvironmentScreen {
    /**
     * Constant for every environment, including null.
     */
    override val id: String
      get() = "Leftover Directories"
    override val title: ViewTitle
      get() = ViewTitle(trl("Leftover Directories"))
  }

  data object EndUserAgreement : Screen(false) {
    override val id: String
      get() = "JetBrains User Agreement"
  }

  data object Recents : Screen(), TopLevelScreen {
    override val id: String
      get() = "Recents"
    override val title: ViewTitle
      get() = ViewTitle(trl("Recents"))
  }

  data class InstalledToolMeta(override val devEnvironmentId: DevEnvironmentId?, val data: InstalledToolData) : Screen(),
                                                                                                              RemoteEnvironmentScreen {
    /**
     * The id is the channel id text, so the same channel shown for different environments gives
     * one id.
     */
    override val id: String
      get() = data.channelId.toString()

    companion object {
      fun create(
        providerId: String?,
        environmentId: String?,
        channelId: String,
        toolId: ToolId,
        buildNumber: BuildNumber,
        toolName: String,
        toolVersion: String
      ): InstalledToolMeta {
        // Same both-or-nothing rule as WhatsNewInInstalledTool.create; the final InstalledToolData
        // argument is always null here.
        val devenvId = if (providerId != null && environmentId != null) DevEnvironmentId.create(providerId, environmentId) else null
        return InstalledToolMeta(
          devenvId,
          InstalledToolData(ChannelId(channelId), toolId, buildNumber, toolName, toolVersion, null)
        )
      }
    }
  }

  data class NewAvailableTool(
    override val devEnvironmentId: DevEnvironmentId?,
    val toolId: ToolId,
    val toolName: String,
    internal val initialSelectedTab: AvailableToolDetailsTabs = AvailableToolDetailsTabs.Overview
  ) : Screen(), RemoteEnvironmentScreen {
    /**
     * Seeded once from initialSelectedTab and excluded from equality, like GatewayEnvironment's
     * tab state.
     */
    internal val observableSelectedTab = mutableStateOf(initialSelectedTab)

    override val id: String
      get() = "Available $toolId"
    override val title: ViewTitle
      get() = ViewTitle(notr(toolName))
  }

  data object ThirdParty : Screen() {
    override val id: String
      get() = "Third-Party Software List"
    override val title: ViewTitle
      get() = ViewTitle(trl("Third-Party Software"))
  }

  data object TestWhatsNew : Screen() {
    override val id: String
      get() = "Test whats_new.html"
    override val title: ViewTitle
      get() = ViewTitle(notr("Test whats_new.html"))
  }

  data object FrontendToolsCleanup : Screen() {
    override val id: String
      get() = "Frontend Tools cleanup"

    override val title: ViewTitle
      get() = ViewTitle(trl("Frontends of Remote Tools"))
  }

  data class NewToolVersions(override val devEnvironmentId: DevEnvironmentId?, val toolId: ToolId, val toolName: String) : Screen(), RemoteEnvironmentScreen {
    /**
     * Keyed by toolId alone; devEnvironmentId and toolName do not affect it.
     */
    override val id: String
      get() = "Versions of $toolId"
    override val title: ViewTitle
      get() = ViewTitle(trl("{{appName}} Versions", "appName" to toolName))

    companion object
  }

  /**
   * The fully qualified type is needed because the nested class LicenseAgreement shadows the
   * imported data model name inside Screen.
   */
  data class LicenseAgreement(val licenseAgreement: com.jetbrains.toolbox.datamodel.LicenseAgreement, val toolName: String) : Screen(false) {
    override val id: String
      get() = "License Agreement for $toolName"
  }

  data class Subscription(val subscriptionId: SubscriptionId) : Screen() {
    /**
     * Unlike the getters elsewhere, this id is computed once at construction and stored.
     */
    override val id: String = "Subscription-$subscriptionId"
  }

  data class EntityScreen(val e: Entity, private val screenIdProvider: EntityScreenIdProvider) : Screen() {
    /**
     * Asked of the provider on every read rather than cached.
     */
    override val id: String
      get() = screenIdProvider.get()

    companion object {
      // Being composable, it can only be called during composition, where the id provider is
      // created for the entity.
      @Composable
      fun create(entity: Entity): EntityScreen {
        return EntityScreen(entity, EntityScreenIdProvider.create(entity))
      }
    }
  }

  data class UnhandledError(val error: Throwable) : Screen(false) {
    override val id: String
      get() = "Unhandled error"
    override val title: ViewTitle
      get() = ViewTitle(trl("Toolbox App Ran Into a Problem"))
  }

  data class ProposeEnterpriseConfig(val configUrl: String, val cwmConnectionAfterJoin: Boolean) : Screen(false) {
    /**
     * The config URL is part of the id, so proposals from different URLs are distinct screens.
     */
    override val id: String
      get() = "Accept configuration from $configUrl"
  }

  data class ModalAction(val message: String) : Screen(allowNavigation = false) {
    /**
     * The message doubles as the id, so two modal actions with the same text are indistinguishable
     * by id.
     */
    override val id: String
      get() = message
  }

  data class ProposeInstall(val toolBuild: ToolBuild, val feedjetBuilds: FeedjetBuilds?, val channelId: ChannelId?) :
    Screen(false) {
    override val id: String
      get() {
        // A non-null channelId selects the "Update" prefix, otherwise "Install"; with a channel
        // set, the id is "Update", then the tool id, then the build id.
        return if (channelId != null) "Update ${toolBuild.tool.toolId} ${toolBuild.build.id}" else "Install ${toolBuild.tool.toolId} ${toolBuild.build.id}"
      }
  }

  data class PatronusBuild(val buildId: String) : Screen() {
    override val id: String
      get() = "Patronus build $buildId"
  }

  /**
   * Implemented by Main, RhizomeBacked, GatewayProvider and Recents; being sealed, no
   * implementations outside this module and package are possible.
   */
  sealed interface TopLevelScreen

  /**
   * Implemented by GatewayProvider, GatewayUiPage and GatewayEnvironment; GatewayErrorMoreInfo has
   * a providerId but does not implement it.
   */
  sealed interface RemoteScreen {
    val providerId: DevEnvironmentProviderId
  }

  sealed interface RemoteEnvironmentScreen {
    /**
     * Nullable because the create factories yield null unless both provider and environment ids
     * are given; GatewayEnvironment alone narrows it to non-null.
     */
    val devEnvironmentId: DevEnvironmentId?
  }
}
