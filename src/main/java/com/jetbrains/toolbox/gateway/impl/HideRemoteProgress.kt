/*
 * Hides a remote progress through the manager's progress service; a non-fatal not-found error
 * becomes a warning, and every other throwable reaches the caller unchanged.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressNotFoundException
import com.jetbrains.toolbox.common.isFatal
import org.tinylog.kotlin.Logger

private suspend fun RemoteToolStateManager.hideRemoteProgress(progressId: NetworkProgressId) {
  try {
    networkProgressStateService.hide(progressId)
  }
  catch (t: Throwable) {
    // A not-found error that is fatal falls through to the rethrow.
    if (t is NetworkProgressNotFoundException && !t.isFatal()) {
      // A progress that is unknown remotely is only logged.
      Logger.warn("Hiding non-existent remote progress")
    }
    else {
      throw t
    }
  }
}
