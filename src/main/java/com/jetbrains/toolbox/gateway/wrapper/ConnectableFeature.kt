/*
 * Adapts the wrapper's connect and disconnect to the connectable feature. Connecting succeeds only
 * if the wrapper starts a connection and its attempt returns true within the timeout.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration

class ConnectableFeature(private val wrapper: JavaPluginApiEnvironmentWrapper) :
  DevEnvironmentFeature.Connectable {
  override suspend fun connect(timeout: Duration): Boolean {
    if (wrapper.connect()) {
      // withTimeoutOrNull gives null on timeout, so a timed-out attempt returns false, like a
      // failed one.
      val result = withTimeoutOrNull(timeout) { wrapper.connectAttempt() }

      return result == true
    }

    return false
  }

  override fun disconnect() {
    // The disconnect is launched in the environment scope, so this returns without waiting for it.
    wrapper.environmentScope.launch {
      wrapper.disconnect(
        isUserInitiated = true,
        cause = FusEnums.RemoteDevDisconnectionCause.USER
      )
    }
  }
}
