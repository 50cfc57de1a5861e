/*
 * Defines the fixed value sets that event fields may take, as nested enums grouped under one
 * object. Most enums override toString to pass the constant to toSpaceCase, so an event field
 * reports its space-case form. The enums without that override keep Kotlin's default toString,
 * which returns the constant name unchanged. A few enums carry a companion `of` function that maps
 * a Boolean, an Os, a CpuArch or a pixel size onto a constant, so callers convert raw values here
 * instead of picking constants themselves.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os

/**
 * Enums for fields used within event descriptions.
 *
 * Enums that are used as fields of an event override `toString` so that their values are
 * reported in space case.
 */
object FusEnums {
  enum class ToolType {
    INSTALLED,
    MANUALLY_INSTALLED,
    CHILD_INSTALLED,
    ;

    /**
     * Delegates to toSpaceCase with the constant itself, so the text an event records is derived
     * from the constant; renaming a constant in any enum with this override changes the value it
     * reports.
     */
    override fun toString() = toSpaceCase(this)
  }

  enum class State {
    ENABLED,
    DISABLED,
    ;

    override fun toString() = toSpaceCase(this)

    companion object {
      // Maps true to ENABLED and false to DISABLED, so a boolean setting can be reported without
      // branching at the call site.
      fun of(b: Boolean): State {
        return if (b) ENABLED else DISABLED
      }
    }
  }

  enum class LoginMethod {
    URL,
    TOKEN,
    ;

    override fun toString() = toSpaceCase(this)
  }

  enum class KeychainBackend {
    KWallet,
    LibSecret,
    Fallback,
    ;

    override fun toString() = toSpaceCase(this)
  }

  enum class SidebarState {
    Hidden,
    Compact,
    Full,
    ;

    override fun toString() = toSpaceCase(this)
  }

  enum class DaemonLaunchSource {
    CURRENT_INSTALLED,
    BUNDLED,
    ;

    override fun toString() = toSpaceCase(this)
  }

  enum class DaemonLaunchResult {
    SUCCESS,
    FAILURE,
    EXCEPTION,
    ;

    override fun toString() = toSpaceCase(this)
  }

  enum class DaemonConnectionState {
    CONNECTED,
    DISCONNECTED,
    ;

    override fun toString() = toSpaceCase(this)
  }

  enum class NameScript {
    LATIN,
    CYRILLIC,
    CJK,
    ARABIC,
    HEBREW,
    OTHER,
    MIXED,
    ;

    override fun toString() = toSpaceCase(this)
  }

  enum class Account {
    JBA,
    TBE,
    Space,
    ;

    override fun toString() = toSpaceCase(this)
  }

  enum class SelfSettingsSection {
    CONFIGURATION,
    TOOLS,
    PROXY,
    ADVANCED,
    INTERNAL,
    ;

    override fun toString() = toSpaceCase(this)
  }

  enum class Uptime {
    LESS_THAN_MINUTE,
    LESS_THAN_TEN_MINUTES,
    LESS_THAN_SIX_HOURS,
    LESS_THAN_DAY,
    LESS_THAN_WEEK,
    MORE_THAN_WEEK,
    ;

    override fun toString() = toSpaceCase(this)

    /**
     * The companion holds no members; declaring it lets extension functions be written on
     * Uptime.Companion and called as Uptime.name(...).
     */
    companion object
  }

  /**
   * No toString override here or in StepStatus, so these values are reported by Kotlin's default
   * name: CHECK_UPDATES stays CHECK_UPDATES, unlike the space-case enums above.
   */
  enum class StepName {
    CHECK_UPDATES,
    IDES_CONFIGURATOR,
    IDES_PLUGINS_UPDATE,
    TOOL_DOWNLOAD,
    PATCH_DOWNLOAD,
  }

  enum class StepStatus {
    SUCCESS,
    FAILED,
    CANCELLED,
  }

  enum class ToolSettingsField {
    CUSTOM_SETTINGS_DIRECTORIES,
    RENAME_USAGES,
    EAP_ENABLED,
    RUN_AS_ADMIN,
    RUN_IN_SPLIT_MODE,
    ;

    override fun toString() = toSpaceCase(this)
  }

  enum class ToolboxSettingsField {
    AUTOUPDATE_TOOLBOX,
    AUTOUPDATE_ALL_TOOLS,
    START_MENU_SHORTCUT_ALL_TOOLS,
    GLOBAL_HOTKEY,
    ROLLBACK,
    AUTORUN,
    START_MENU_SHORTCUT,
    SHELL_SCRIPTS,
    CUSTOM_LOCATION,
    USE_BACKGROUND_EFFECTS,
    MULTIWINDOW_MODE,
    ;

    override fun toString() = toSpaceCase(this)
  }

  enum class UIAction {
    ACTION,
    ADD,
    CANCEL,
    CHANGE_LANGUAGE,
    CHANGE_REGION,
    CLOSE,
    DELETE,
    EXPAND_SECTION,
    INSTALL,
    INSTALL_ONE_MORE_INSTANCE,
    INSTALL_AN_UNMANAGED_INSTANCE,
    LAUNCH,
    LOG,
    LOGIN,
    LOGOUT,
    OK,
    OPEN,
    REGISTER,
    REMOVE,
    REORDER,
    RESTART,
    SEARCH,
    SEARCH_ACTIVATION,
    SHOW,
    SKIP,
    SWITCH,
    TROUBLESHOOT,
    UNINSTALL,
    UPDATE,
    UPDATE_ALL,
    ;

    override fun toString() = toSpaceCase(this)
  }

  enum class UIGenerator {
    MOUSE,
    KEYBOARD,
    HOTKEY,
    USER_INPUT,
    WINDOW_ACTIVATION,
    ;

    override fun toString() = toSpaceCase(this)
  }

  enum class UISelectedItem {
    ROLLBACK,
    INSTALL_SKIPPED,
    SETTINGS,
    UNINSTALL,
    SHOW,
    UPDATE,
    SKIP_UPDATE,
    DOWNGRADE,
    CONFIGURE_RESHARPER,
    SHUTDOWN,
    FORCE_SHUTDOWN,
    OTHER_VERSIONS,
    RUN_AS_ADMIN,
    RUN_AS_USER,
    RUN_IN_REGULAR_MODE,
    RUN_IN_SPLIT_MODE,
    REMOVE,
    WHATS_NEW,
    DOWNLOAD_LOCAL,
    INSTALL_AN_UNMANAGED_INSTANCE,
    ;

    override fun toString() = toSpaceCase(this)
  }

  enum class UISource {
    TOOL_TAB,
    TOOL_SETTINGS,
    TOOLBOX_SETTINGS,
    HEADER,
    TOOL_OVERVIEW,
    TOOL_VERSIONS,
    OTHER_VERSIONS,
    SERVICE_TAB,
    SERVICE_OVERVIEW,
    REMOTE_PROVIDER_VIEW,
    REMOTE_ENVIRONMENT_VIEW,
    ;

    override fun toString() = toSpaceCase(this)
  }

  enum class UITab {
    OVERVIEW,
    VERSIONS,
    SETTINGS,
    ABOUT,
    GENERAL,
    ACCOUNT,
    HELP,
    INTERNAL,
    ;

    override fun toString() = toSpaceCase(this)
  }

  enum class NotificationType {
    CLOSE_IDES_PROMPT,
    COMPATIBILITY_ISSUES_NOTIFICATION,
    EDIT_PROXY_SETTINGS_PROMPT,
    PROGRESS_ERROR_PROMPT,
    UNINSTALL_CONFIRMATION,
    UNINSTALL_FEEDBACK_PROMPT,
    UNTRUSTED_CERTIFICATE_PROMPT,
    PLUGIN_INSTALL_VIA_LINK,
    ;

    override fun toString() = toSpaceCase(this)
  }

  enum class EducationalToolInstallation {
    FOUND,
    INSTALLED,
    FAILED_TO_INSTALL,
    ;

    override fun toString() = toSpaceCase(this)
  }

  /**
   * The three RemoteDev enums also keep the default toString, so each reports its exact constant
   * name.
   */
  enum class RemoteDevConnectionType {
    UNKNOWN,
    SSH,
    HOST_ACCESS,
    AGENT_CONNECTION,
  }

  enum class RemoteDevDisconnectionCause {
    USER,
    USER_RECONNECT,
    PLUGIN,
    IDLE,
    ERROR,
  }

  enum class RemoteDevEnvironmentConnectionError {
    UNSPECIFIED,

    CANCELLED,
    CONNECTION_REFUSED,
    CONNECTION_TIMEOUT,
    HOST_UNREACHABLE,
    UNRESOLVED_HOSTNAME,
    TIMEOUT,
    NO_DISK_SPACE,
    SSH_AUTH_ISSUE,
    SSH_GENERIC_ISSUE,
    SSH_TOO_WIDE_PERMISSIONS,
    SSH_INACCESSIBLE_FILE,
    SSH_HOST_KEY_VERIFICATION_FAILED,
    SSH_AGENT_CONFLICT,
    AGENT_UPLOAD_ISSUE,
    AGENT_UNTAR_ISSUE,
    AGENT_DOWNLOAD_ISSUE,
    AGENT_LAUNCH_ISSUE,
    AGENT_SELF_CHECK_FAILED,
    INCOMPATIBLE_AGENT,
    AGENT_ISSUE,
    JAVA_MISSING,
  }

  /**
   * Without a toString override, OSType reports WINDOWS, LINUX or MAC as written.
   */
  enum class OSType {
    WINDOWS,
    LINUX,
    MAC,
    ;

    companion object {
      /**
       * A when used as an expression must be exhaustive, so if Os gains a value this stops
       * compiling until a branch is added here. The same holds for CpuArchitectureType.of with
       * CpuArch.
       */
      fun of(type: Os) = when(type) {
        Os.Windows -> WINDOWS
        Os.Linux -> LINUX
        Os.Mac -> MAC
      }
    }
  }

  enum class CpuArchitectureType {
    ARM64,
    X86_64,
    ;

    companion object {
      fun of(cpuArch: CpuArch): CpuArchitectureType = when (cpuArch) {
        CpuArch.ARM64 -> ARM64
        CpuArch.X86_64 -> X86_64
      }
    }
  }

  enum class ReportedWindow {
    MAIN_WINDOW,
    WIDGET,
    QUICK_ACCESS,
    AI_CHAT,
    ;

    override fun toString() = toSpaceCase(this)
  }

  enum class TrayIconActions {
    SINGLE_CLICK,
    CONTEXT_OPEN_APP,
    CONTEXT_OPEN_WIDGET,
    CONTEXT_OPEN_QUICK_ACCESS,
    CONTEXT_OPEN_SETTINGS,
    CONTEXT_QUIT,
    ;

    override fun toString() = toSpaceCase(this)
  }

  enum class GlobalShortcutActions {
    SHOW_WIDGET,
    SHOW_QUICK_ACCESS,
    ;

    override fun toString() = toSpaceCase(this)
  }

  /**
   * Buckets a main-window height in pixels into a size class for reporting.
   */
  enum class MainWindowHeightRange {
    XS,
    S,
    M,
    L,
    XL,
    ;

    override fun toString() = toSpaceCase(this)

    companion object {
      // Branches are tested top-down and the first matching threshold wins, so they must stay in
      // descending order. Example: 700 fails 950 and 750, then passes 650, giving M. The 324
      // branch and the else both give XS, so every height under 450, including zero or a negative
      // value, is XS.
      fun of(heightPx: Int): MainWindowHeightRange = when {
        heightPx >= 950 -> XL
        heightPx >= 750 -> L
        heightPx >= 650 -> M
        heightPx >= 450 -> S
        heightPx >= 324 -> XS
        else -> XS
      }
    }
  }

  /**
   * Buckets a main-window width in pixels; the lower buckets are named after the sidebar layout
   * shown at that width.
   */
  enum class MainWindowWidthRange {
    HIDDEN_SIDEBAR,
    COMPACT_SIDEBAR,
    TRUNCATED_SIDEBAR,
    S_FULL_SIDEBAR,
    M,
    L,
    XL,
    ;

    override fun toString() = toSpaceCase(this)

    companion object {
      // Uses the same descending, first-match scheme as the height ranges. Example: 600 fails
      // 1050, 850, 750 and 640, then passes 560, giving TRUNCATED_SIDEBAR. Both the 440 branch and
      // the else give HIDDEN_SIDEBAR, so any width below 496 maps there.
      fun of(widthPx: Int): MainWindowWidthRange = when {
        widthPx >= 1050 -> XL
        widthPx >= 850 -> L
        widthPx >= 750 -> M
        widthPx >= 640 -> S_FULL_SIDEBAR
        widthPx >= 560 -> TRUNCATED_SIDEBAR
        widthPx >= 496 -> COMPACT_SIDEBAR
        widthPx >= 440 -> HIDDEN_SIDEBAR
        else -> HIDDEN_SIDEBAR
      }
    }
  }

  enum class MainMenuItems {
    JB_ANONYMOUS_ACCOUNT,
    JB_AUTHENTICATING_ACCOUNT,
    JB_ACCOUNT,
    ENTERPRISE_AUTHENTICATING_ACCOUNT,
    ENTERPRISE_ACCOUNT,
    ENTERPRISE_EXPIRED_ACCOUNT,
    CHECK_FOR_UPDATES,
    DOWNLOAD_UPDATE,
    DOWNLOADING_UPDATE,
    UPDATING,
    RESTART_TO_COMPLETE_UPDATE,
    OPEN_ACCOUNT_IN_SETTINGS,
    OPEN_HELP_IN_SETTINGS,
    OPEN_SETTINGS,
    OPEN_ABOUT_IN_SETTINGS,
    OPEN_FAQ,
    QUIT,
    ;

    override fun toString() = toSpaceCase(this)
  }

  enum class MainMenuActions {
    CLICK,
    CREATE_ACCOUNT,
    LOG_IN,
    OPEN_JBA_GUIDE_URL,
    TROUBLESHOOT,
    CANCEL_LOGIN,
    OPEN_ENTERPRISE_URL,
    ;

    override fun toString() = toSpaceCase(this)
  }

  /**
   * These one-line enums do not override toString, so each reports its plain constant name, for
   * example CUSTOM_REPO or TOOL_RUNNING.
   */
  enum class EnterprisePluginRequestSource { MARKETPLACE, CUSTOM_REPO }

  enum class MigrationResult { SUCCEEDED, FAILED, SKIPPED }

  enum class MigrationFailureReason { CANNOT_CREATE_DIRECTORY, CANNOT_MOVE_FILES, TOOL_DIRECTORY_BLOCKED, TOOL_RUNNING, OTHER }

  enum class UIElement { TOOL_CONFIGURATION_SECTION }
}
