package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.coroutines.flow.collectLatest

// Connects or disconnects whenever the plugin requests a connection state change
internal suspend fun JavaPluginApiEnvironmentWrapper.collectConnectionRequests() {
  // A newer request cancels any unfinished connect or disconnect; a null flow returns immediately.
  remoteEnvironment.connectionRequest?.collectLatest {
    if (it) connect()
    else disconnect(false, FusEnums.RemoteDevDisconnectionCause.PLUGIN)
  }
}
