/*
 * Sends each new display name to the client, keyed by the original name or, if that lookup fails,
 * the wrapper id.
 */
package com.jetbrains.toolbox.gateway.wrapper

private class NameStateObserver(
  private val wrapper: JavaPluginApiEnvironmentWrapper
) {
  suspend fun run() {
    wrapper.name.collect { newName ->
      val originalName = wrapper.klient.getOriginalName().getOrDefault(wrapper.id)
      wrapper.klient.setName(originalName, newName)
    }
  }
}
