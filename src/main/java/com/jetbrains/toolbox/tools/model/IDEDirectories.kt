/*
 * Models the four IDE directory overrides (system, config, logs, plugins), which are serialized
 * under their JVM property names. It converts them to and from the feed's DefaultConfigDirectories
 * and to a property map. The String and Path extensions lay out the standard tree under one root,
 * and getDataLocation recovers that root from the config and system paths.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.DefaultConfigDirectories
import com.jetbrains.toolbox.feed.PathWithVariables
import com.jetbrains.toolbox.platform.paths.ExpandablePath
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import okio.Path
import okio.Path.Companion.toPath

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

  /**
   * Holds only the fields that are set, in the order system, config, logs, plugins.
   */
  val allPaths: List<ExpandablePath>
    get() = listOfNotNull(system, config, logs, plugins)

  val isCustomized: Boolean
    get() = system != null || config != null || logs != null || plugins != null

  /**
   * Each field comes from this instance when set, else from the defaults. For example, only
   * config=/a/config here plus full defaults gives /a/config with the other three taken from the
   * defaults.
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

  /**
   * Keys match the SerialName values, and unset fields are left out, so an instance with nothing
   * set yields an empty map.
   */
  fun asPropertyToPathMap(): Map<String, ExpandablePath> = buildMap {
    system?.let { put("idea.system.path", it) }
    config?.let { put("idea.config.path", it) }
    logs?.let { put("idea.log.path", it) }
    plugins?.let { put("idea.plugins.path", it) }
  }

  private fun ExpandablePath?.toFeedType(): PathWithVariables {
    return PathWithVariables(this?.value ?: "")
  }

  /**
   * Always fills all four slots, with unset fields going through the private converter above.
   */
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

private const val IDEA_CONFIG_PATH_PROPERTY = "idea.config.path"

private const val IDEA_SYSTEM_PATH_PROPERTY = "idea.system.path"

private const val IDEA_PLUGINS_PATH_PROPERTY = "idea.plugins.path"

private const val IDEA_LOG_PATH_PROPERTY = "idea.log.path"

/**
 * Relative names under a data root, shared by getDataLocation and both toIDEDirectories builders.
 */
private const val IDEA_CONFIG_PATH = "config"

private const val IDEA_SYSTEM_PATH = "system"

private const val IDEA_LOG_PATH = "system/log"

private const val IDEA_PLUGINS_PATH = "config/plugins"

fun DefaultConfigDirectories.toIDEDirectories(): IDEDirectories = IDEDirectories(
  system = ExpandablePath(system.path),
  config = ExpandablePath(config.path),
  logs = ExpandablePath(logs.path),
  plugins = ExpandablePath(plugins.path),
)

/**
 * Returns the common parent of the config and system directories when both are absolute and
 * laid out as `<parent>/config` and `<parent>/system`, otherwise an empty string.
 */
fun IDEDirectories.getDataLocation(): String {
  // Parent of config only if config is absolute and its last segment is "config", e.g.
  // /opt/ide/config gives /opt/ide.
  val candidate = config?.value?.toPath()
    ?.takeIf { it.isAbsolute }
    ?.takeIf { it.name == IDEA_CONFIG_PATH }
    ?.parent
    ?: return ""
  val expectedSystemPath = candidate.resolve(IDEA_SYSTEM_PATH)
  // The system path is normalized before comparison, so /opt/ide/./system still matches
  // /opt/ide/system and returns "/opt/ide".
  val systemPath = system?.value?.toPath(true)?.takeIf { it.isAbsolute }
  return if (systemPath == expectedSystemPath) candidate.toString() else ""
}

fun String.toIDEDirectories(): IDEDirectories {
  // A blank root yields an instance with no fields set, so isCustomized is false.
  return if (this.isNotBlank()) {
    IDEDirectories(
      system = ExpandablePath(this.toPath().resolve(IDEA_SYSTEM_PATH).toString()),
      config = ExpandablePath(this.toPath().resolve(IDEA_CONFIG_PATH).toString()),
      logs = ExpandablePath(this.toPath().resolve(IDEA_LOG_PATH).toString()),
      plugins = ExpandablePath(this.toPath().resolve(IDEA_PLUGINS_PATH).toString()),
    )
  } else {
    IDEDirectories()
  }
}

/**
 * Unlike the String overload, there is no blank check, so all four fields are always set.
 */
fun Path.toIDEDirectories(): IDEDirectories {
  return IDEDirectories(
    system = ExpandablePath(this.resolve(IDEA_SYSTEM_PATH).toString()),
    config = ExpandablePath(this.resolve(IDEA_CONFIG_PATH).toString()),
    logs = ExpandablePath(this.resolve(IDEA_LOG_PATH).toString()),
    plugins = ExpandablePath(this.resolve(IDEA_PLUGINS_PATH).toString()),
  )
}
