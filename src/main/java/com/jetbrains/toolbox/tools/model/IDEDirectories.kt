package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.DefaultConfigDirectories
import com.jetbrains.toolbox.feed.PathWithVariables
import com.jetbrains.toolbox.platform.paths.ExpandablePath
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IDEDirectories(
  @SerialName("idea.system.path")
  val system: ExpandablePath? = null,
  @SerialName("idea.config.path")
  val config: ExpandablePath? = null,
  @SerialName("idea.log.path")
  val logs: ExpandablePath? = null,
  @SerialName("idea.plugins.path")
  val plugins: ExpandablePath? = null,
) {

  val allPaths: List<ExpandablePath>
    get() = listOfNotNull(system, config, logs, plugins)

  val isCustomized: Boolean
    get() = system != null || config != null || logs != null || plugins != null

  /**
   * Fields set here win, and each null falls back to the matching default, so the result can still
   * hold nulls. With no defaults, this returns null unless all four are set.
   */
  fun override(defaultConfigDirectories: IDEDirectories?): IDEDirectories? {
    return defaultConfigDirectories?.let {
      IDEDirectories(
        system = system ?: defaultConfigDirectories.system,
        config = config ?: defaultConfigDirectories.config,
        logs = logs ?: defaultConfigDirectories.logs,
        plugins = plugins ?: defaultConfigDirectories.plugins
      )
    } ?: run {
      // Without defaults, only a fully specified set of directories is usable
      if (system != null && config != null && logs != null && plugins != null) {
        return IDEDirectories(system, config, logs, plugins)
      } else {
        return null
      }
    }
  }

  fun asPropertyToPathMap(): Map<String, ExpandablePath> = buildMap {
    system?.let { put("idea.system.path", it) }
    config?.let { put("idea.config.path", it) }
    logs?.let { put("idea.log.path", it) }
    plugins?.let { put("idea.plugins.path", it) }
  }

  /**
   * A null directory becomes an empty path, so all four feed fields are always filled.
   */
  private fun ExpandablePath?.toFeedType(): PathWithVariables {
    return PathWithVariables(this?.value ?: "")
  }

  fun toFeedType(): DefaultConfigDirectories {
    return DefaultConfigDirectories(
      system.toFeedType(),
      config.toFeedType(),
      logs.toFeedType(),
      plugins.toFeedType()
    )
  }

  object Factory
}
