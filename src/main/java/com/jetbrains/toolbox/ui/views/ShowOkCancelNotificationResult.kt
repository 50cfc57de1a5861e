/*
 * Shows an OK/Cancel notification and writes the user's answer as text into a Compose state,
 * suspending until the answer arrives.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.notifications.NotificationOkCancelOutcome
import com.jetbrains.toolbox.platform.notifications.showOkCancelNotification
import fleet.kernel.change
import kotlinx.coroutines.CompletableDeferred

suspend fun showOkCancelNotificationResult(okCancelResult: @JvmSuppressWildcards MutableState<String>) {
  val result = CompletableDeferred<NotificationOkCancelOutcome?>()
  change {
    showOkCancelNotification(
      text = notr("Do you want to proceed?"),
      outcome = result
    )
  }

  // await suspends until the notification completes the deferred; a null outcome is stored as
  // "Dismissed", otherwise the outcome's name is stored.
  okCancelResult.value = result.await()?.name ?: "Dismissed"
}
