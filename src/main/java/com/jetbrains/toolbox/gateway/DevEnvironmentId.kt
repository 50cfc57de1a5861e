package com.jetbrains.toolbox.gateway

/**
 * An identifier for a development environment instance. At a minimum it carries along an identifier of
 * the provider that served it, and specific environment id.
 */
data class DevEnvironmentId(val providerId: DevEnvironmentProviderId, val environmentId: String) {

  /**
   * Joins the provider id's string form and the environment id with a colon.
   */
  override fun toString() = "$providerId:$environmentId"
  companion object {
    /**
     * Returns a local environment for the current Toolbox app. The connection details may vary depending on
     * the current runtime, it might point to the same app, a Toolbox service, or can be used as a implied
     * store for some abstract runtime.
     */
    val local = DevEnvironmentId(DevEnvironmentProviderId.Local, "local")

    /**
     * Returns a dummy environment used to tell the provider which page.
     */
    val Dummy = DevEnvironmentId(DevEnvironmentProviderId.Dummy, "dummy")

    /**
     * Convenience for callers that hold the provider id as a plain string rather than a
     * DevEnvironmentProviderId.
     */
    fun create(providerId: String, environmentId: String) = DevEnvironmentId(DevEnvironmentProviderId(providerId), environmentId)
  }

}
