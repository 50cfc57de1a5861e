/*
 * Holds the application's own settings as an immutable serializable record, with a default for
 * every field, and derives read-only views from it. Project entries keyed by path store a favorite
 * flag and hidden-time strings. The mark methods return a new copy with that one entry replaced,
 * starting from a default entry if the path is absent. getHiddenProjects parses the stored strings
 * back into instants, so callers must keep the returned copy.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.datetime.toString
import com.jetbrains.toolbox.i18n.UILanguage
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SelfSettings(
  val internal: InternalSettings = InternalSettings(),
  val advanced: AdvancedSettings = AdvancedSettings(),
  val autostart: Boolean = true,

  @SerialName("start_menu_shortcut")
  val startMenuShortcut: Boolean = true,
  val install_location: String? = null,
  @SerialName("channel_rollback_max_history")
  val channelHistory: Int = 2,
  val ordering: OrderingSettings = OrderingSettings(),
  val projects: Map<String, ProjectSettings> = emptyMap(),
  val proxy: ProxySettings = ProxySettings(),
  @SerialName("shell_scripts")
  val shellScripts: ShellScriptsSettings = ShellScriptsSettings(),
  val statistics: StatisticsSettings = StatisticsSettings(),
  val network: NetworkSettings = NetworkSettings(),
  val ui: UISettings = UISettings(),
  val tools: ToolsSettings = ToolsSettings(),
  val plugins: PluginsSettings = PluginsSettings(),
  val update : UpdateSettings = UpdateSettings(),
  @SerialName("jetbrains_account")
  val jba: JetBrainsAccountSettings = JetBrainsAccountSettings(),
  val disabledProviders: Set<String> = emptySet(),
  /** Runs the built-in MCP server on 127.0.0.1 while on. */
  @SerialName("mcp_server_enabled")
  val mcpServerEnabled: Boolean = false,
) {
  /** Highlights recompositions in the windows: the internal setting the settings screen switches. */
  val showRecompositions: Boolean get() = internal.highlightRecompositions

  // Internal languages are only offered when internal mode is enabled
  val supportedLanguages by lazy {
    val (internal, public) = UILanguage.entries.partition { it.isInternal() }
    // Public languages come first, each group sorted by enum name; `this.internal` is needed
    // because the local `internal` from the partition shadows the settings property.
    public.sortedBy { it.name } + if (this.internal.enabled) internal.sortedBy { it.name } else emptyList()
  }

  /**
   * One less than the history size, so the default of 2 gives 1 and a history of 0 gives -1.
   */
  val backupLimit get() = channelHistory - 1

  val favoriteProjects get() = projects.filter { it.value.favorite }.map { it.key }.toSet()

  fun getHiddenProjects(hiddenFrom: ProjectSettings.HiddenFrom): Map<String, Instant> {
    return projects.mapNotNull { (key, value) ->
      val hiddenTime = when (hiddenFrom) {
        ProjectSettings.HiddenFrom.Environment -> value.hidden
        ProjectSettings.HiddenFrom.Recents -> value.hiddenFromRecents
      }
      // An empty string means the project is not hidden there, so it is left out of the map.
      if (hiddenTime.isEmpty()) {
        null
      }
      else {
        // Unparsable timestamps are treated as hidden since the distant past
        key to try {
          // Parses with the same formatter that markProjectHidden writes with, then converts
          // through epoch milliseconds, which drops sub-millisecond precision.
          Instant.fromEpochMilliseconds(java.time.Instant.from(TOOLBOX_FORMATTER.parse(hiddenTime)).toEpochMilli())
        }
        catch (c: CancellationException) {
          // Rethrown so the catch-all below does not swallow cancellation.
          throw c
        }
        catch (t: Throwable) {
          Instant.DISTANT_PAST
        }
      }
    }.toMap()
  }

  fun markProjectHidden(path: String, hidden: Boolean, hiddenFrom: ProjectSettings.HiddenFrom): SelfSettings {
    val projectSettings = projects[path] ?: ProjectSettings()
    // Unhiding stores an empty string, which getHiddenProjects treats as not hidden.
    val string = if (hidden) Clock.System.now().toString(TOOLBOX_FORMATTER) else ""
    val newProjectSettings = when (hiddenFrom) {
      ProjectSettings.HiddenFrom.Environment -> projectSettings.copy(hidden = string)
      ProjectSettings.HiddenFrom.Recents -> projectSettings.copy(hiddenFromRecents = string)
    }
    // Map plus replaces any existing entry for this path and leaves the other projects unchanged.
    return copy(projects = projects + (path to newProjectSettings))
  }

  fun markProjectFavorite(path: String, favorite: Boolean): SelfSettings {
    val projectSettings = projects[path] ?: ProjectSettings()
    val newProjectSettings = projectSettings.copy(favorite = favorite)
    return copy(projects = projects + (path to newProjectSettings))
  }

  /**
   * Null when no SSH executable has been selected.
   */
  val sshExecutableLocation get() = advanced.userSelectedSshExecutable?.location
}
