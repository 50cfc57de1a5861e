/*
 * Cancels a remote progress, sending its title already localized with the manager's i18n; a
 * non-fatal not-found error is logged and swallowed, and any other throwable is rethrown.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressNotFoundException
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import org.tinylog.kotlin.Logger

private suspend fun RemoteToolStateManager.cancelRemoteProgress(progressId: NetworkProgressId, title: LocalizableString) {
  try {
    networkProgressStateService.cancel(progressId, LocalizableStringDto.KeepAsIs(title.localize(i18n.value)))
  }
  catch (t: Throwable) {
    // Both conditions must hold, so a not-found error that is fatal is still rethrown.
    if (t is NetworkProgressNotFoundException && !t.isFatal()) {
      // A progress that is unknown remotely is only logged.
      Logger.warn("Cancelling non-existent remote progress")
    }
    else {
      throw t
    }
  }
}
