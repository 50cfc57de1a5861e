package com.jetbrains.toolbox.gateway

/**
 * Represents an ID of the actual DevEnvironments provider plugin.
 */
@JvmInline
value class DevEnvironmentProviderId(val id: String) : HasRawPluginId {

  override val rawPluginId: String
    get() = id

  override fun toString(): String = id

  /** The id, as callers that name it value read it. */
  val value: String get() = id

  /**
   * Keep Local's id as "toolbox-local": it is the key FUS_PLUGIN_ID_ALIASES maps to "local".
   */
  companion object {
    /**
     * The local provider ID
     */
    val Local = DevEnvironmentProviderId("toolbox-local")

    /**
     * A dummy provider ID.
     */
    val Dummy = DevEnvironmentProviderId("dummy")
  }
}
