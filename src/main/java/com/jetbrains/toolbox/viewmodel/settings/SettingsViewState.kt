/*
 * Describes, as immutable data, everything a settings screen shows: a title plus one optional
 * section per area, from accounts and appearance through tools, proxy, plugins, advanced and
 * internal options to environment details. Each section is a nested data class, so states compare
 * structurally and one field is changed with copy(), which yields a new state. Account sign-in
 * progress and proxy connection checks are sealed types, so consumers can branch exhaustively with
 * when. Every section slot is nullable, so a state can leave out whole areas, and many fields
 * inside the sections are nullable in the same way.
 */
package com.jetbrains.toolbox.viewmodel.settings

import com.jetbrains.app.daemon.openssh.SshExecutable
import com.jetbrains.app.network.PortRange
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.gateway.MarketplaceInstance
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.settings.BackgroundEffects
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.tools.model.ApplicationQuality
import kotlin.time.Duration
import org.tinylog.Level

/**
 * Equality reaches into every nested section, so two states are equal only when all sections match
 * field by field, nulls included.
 */
data class SettingsViewState(
  val title: LocalizableString,
  val accounts: Accounts?,
  val appearance: Appearance?,
  val tools: Tools?,
  val proxy: Proxy?,
  val plugins: Plugins?,
  val advanced: Advanced?,
  val internal: Internal?,
  val aboutEnvironment: AboutEnvironmentState?
) {
  /**
   * googleAccount is the only non-null member, so a Google state is always present as one of its
   * sealed cases.
   */
  data class Accounts(
    val jetBrainsAccount: JetBrainsAccount?,
    val enterprise: Enterprise?,
    val googleAccount: GoogleAccount
  )

  /**
   * LoggedOut, LoggingIn and Troubleshooting carry no data, while LoggedIn holds the profile
   * fields shown for the signed-in JetBrains account.
   */
  sealed interface JetBrainsAccount {
    data object LoggedOut : JetBrainsAccount
    data object LoggingIn : JetBrainsAccount
    data object Troubleshooting : JetBrainsAccount
    data class LoggedIn(
      val id: String,
      val fullName: String,
      val email: String,
      val allEmails: String,
      val isInternal: Boolean
    ) : JetBrainsAccount
  }

  sealed interface GoogleAccount {
    data object LoggedOut : GoogleAccount
    data object LoggingIn : GoogleAccount
    /**
     * Because id is private, callers cannot read it, yet as a data class constructor property it
     * still counts in equals, hashCode and toString, so two logins that differ only by id are
     * unequal.
     */
    data class LoggedIn(private val id: String, val fullName: String, val email: String) : GoogleAccount
  }

  data class Enterprise(
    val account: Account?,
    val companyLogo: Image?,
    val companyName: String,
    val tbeServerUrl: String,
    val showLeaveButton: Boolean
  ) {
    /**
     * email is nullable here, unlike in the LoggedIn account types, so views must handle its
     * absence.
     */
    data class Account(val id: String, val fullName: String, val email: String?)
  }

  /**
   * updateQuality is private but, like any primary constructor property of a data class, it still
   * takes part in equality and copy().
   */
  data class Appearance(
    private val updateQuality: ApplicationQuality,
    val supportedLanguages: List<UILanguage>,
    val language: UILanguage,
    val region: UIRegion,
    val availableThemes: List<Theme>,
    val theme: Theme,
    val autostart: Boolean,
    val startMenuShortcut: Boolean?,
    val updateAppAutomatically: LockableValue<Boolean>,
    val anonymousStatistics: LockableValue<Boolean>,
    val hotkey: Hotkey?,
    val backgroundEffects: BackgroundEffects,
    val availableScales: List<Float>,
    val scale: Float
  )

  /**
   * frontendToolsSize defaults to FileSize.ZERO, so a caller that omits it gets a zero size rather
   * than a missing value, while the nullable flags and locations may be absent.
   */
  data class Tools(
    val updateAllAutomatically: LockableValue<Boolean>?,
    val createStartMenuShortcuts: Boolean?,
    val createFileAssociations: Boolean?,
    val generateShellScripts: Boolean?,
    val instantRollback: Boolean?,
    val diskUsage: DiskUsage,
    val installLocation: Location?,
    val filePickerAvailable: Boolean,
    val shellLaunchersLocation: Location?,
    val hasFrontendTools: Boolean,
    val frontendToolsSize: FileSize = FileSize.ZERO,
  )

  /**
   * Carries the chosen path together with its default, so both travel as one value.
   */
  data class Location(val value: String, val defaultValue: String)

  /**
   * The two notification fields default to null, so a DiskUsage built without them holds no
   * notification setting, and the Boolean flags report cleanup in progress and whether leftovers
   * or a download cache exist.
   */
  data class DiskUsage(
    val cleaningDownloadCache: Boolean,
    val removingPreviousVersions: Boolean,
    val hasLeftovers: Boolean,
    val leftoversSize: FileSize,
    val downloadCacheSize: FileSize,
    val isDownloadCacheEmpty: Boolean,
    val backupsSize: FileSize,
    val notificationsEnabled: Boolean? = null,
    val notificationThresholdBytes: Long? = null,
  )

  /**
   * port is held as a String rather than a number, so it keeps the text exactly as entered, and
   * username and password are nullable.
   */
  data class Proxy(
    val availableTypes: List<Type>,
    val type: Type,
    val configurationUrl: String,
    val host: String,
    val port: String,
    val username: String?,
    val password: String?,
    val enabled: Boolean,
    val systemProxySettingsAvailable: Boolean,
    val status: ConnectionStatus
  ) {
    // Each proxy type carries a localizable label, and the private string is reachable only
    // through localize.
    enum class Type(private val string: LocalizableString) {
      System(trl("System settings")),
      Automatic(trl("Automatic")),
      HTTP(trl("HTTP")),
      SOCKS(trl("SOCKS")),
      Disabled(trl("Disable"))
      ;

      /**
       * Resolves the label for the given I18n instance by delegating to the LocalizableString
       * localize extension.
       */
      fun localize(i18n: I18n): String = string.localize(i18n)
    }

    // Outcome of checking the proxy connection: not yet checked, in progress, succeeded, or failed
    // with a localizable message to display.
    sealed class ConnectionStatus {
      data object NotChecked : ConnectionStatus()
      data object Connecting : ConnectionStatus()
      data object Valid : ConnectionStatus()
      data class Failure(val message: LocalizableString) : ConnectionStatus()
    }
  }

  data class Plugins(
    val autoUpdater: LockableValue<Boolean>?
  )

  /**
   * The last two fields default to null, so they may be omitted at construction.
   */
  data class Advanced(
    val showInstalledBuild: Boolean?,
    val allowPatches: Boolean?,
    val submitExceptionsAutomatically: Boolean?,
    val additionalHeaderName: String?,
    val additionalHeaderValue: String?,
    val loggingLevel: Level,
    val availableLoggingLevels: List<Level>,
    val graphicsApi: GraphicsApi?,
    val httpLoggingVerbosity: HttpLoggingVerbosity,
    val availableHttpLoggingVerbosity: List<HttpLoggingVerbosity>,
    val userSelectedSshExecutable: SshExecutable?,
    val sshExecutableLocations: List<SshExecutable>?,
    val sshDynamicForwardingPortRange: PortRange?,
    val daemon: Boolean?,
    val daemonHealthReporting: LockableValue<Boolean>? = null,
    val daemonSshClient: Boolean? = null,
  )

  /**
   * Every field here is nullable except mcpHub, mcpStationConnect and mcpKitchenSink, which always
   * hold a value, and mcpStationConnect is an Int rather than a Boolean.
   */
  data class Internal(
    val welcome: Boolean?,
    val showHiddenTools: Boolean?,
    val gateway: Boolean?,
    val enableDevcontainersIntegration: Boolean?,
    val showAiChat: Boolean?,
    val mcpHub: Boolean,
    val mcpStationConnect: Int,
    val mcpKitchenSink: Boolean,
    val authServiceUrl: String?,
    val browserIntegration: Boolean?,
    val isStatisticsEnabled: Boolean?,
    val frameFreezeDetectEnabled: Boolean?,
    val additionalLatency: Duration?,
    val showBandwidthUsage: Boolean?,
    val logTransportMetrics: Boolean?,
    val multiWindowMode: Boolean?,
    val aiChatHotkey: Hotkey?,
    val newEnvironmentFormBusyExtensionTime: Duration?,
    val stagingAsFeedSourceAllowed: Boolean?,
    val toolFeedSource: ToolFeedSource?,
    val toolFeedPath: String?,
    val toolFeedUrl: String?,
    val advancedIDEDirectoryManagementEnabled: Boolean?,
    val enableLicenseUI: Boolean?,
    val useModernClientConnectionFlow: Boolean?,
    val useSymmetricalAnimatedBorderStyle: Boolean?,
    val highlightRecompositions: Boolean?,
    val pluginsSource: MarketplaceInstance?,
    val enableJbidesRdIntegration: Boolean?,
    val detectToolsFreezes: Boolean?,
    val enableInstantUpdate: Boolean?,
    val daemonSshClient: Boolean?,
    val academyTab: Boolean?,
    val useNextGenWidget: Boolean?,
  )
}
