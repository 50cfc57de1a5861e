/*
 * A single suspending entry point that delegates straight to the wrapper's connect call.
 */
package com.jetbrains.toolbox.gateway.wrapper

private class ConnectActionRunner(
  private val wrapper: JavaPluginApiEnvironmentWrapper
) {
  suspend fun run() {
    wrapper.connect()
  }
}
