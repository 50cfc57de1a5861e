package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.platform.tools.PluginId

/**
 * An abstraction over [PluginId], but providing the original value of the plugin Id string.
 *
 * see [fusId]
 */
interface HasRawPluginId {
  /**
   * @return unchanged (the original) plugin id.
   */
  val rawPluginId: String
}

internal val FUS_PLUGIN_ID_ALIASES = mapOf(
  // Map local plugin ID to "local" id
  "toolbox-local" to "local",
  "com.coder.toolbox" to "coder",
  "io.gitpod.flex.toolbox" to "gitpod"
)

/**
 * Plugin ID as used in FUS data; falls back to the raw plugin ID when no alias exists.
 */
val HasRawPluginId.fusId: String
  @JvmName("fusIdOf")
  get() {
    // Ids without an alias pass through unchanged: "dummy" stays "dummy", while "toolbox-local"
    // becomes "local".
    return FUS_PLUGIN_ID_ALIASES[rawPluginId] ?: rawPluginId
  }

fun HasRawPluginId.getFusId(): String = fusId

/** The FUS id of a plugin named by its [PluginId], with the same aliases. */
val PluginId.fusId: String
  @JvmName("fusIdOfPluginId")
  get() = FUS_PLUGIN_ID_ALIASES[id] ?: id
