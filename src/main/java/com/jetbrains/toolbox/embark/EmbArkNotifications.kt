/*
 * Shows EmbArk notifications in one shared category, with the severity and display time set by
 * kind: success is short, warning medium, error indefinite. Each public method passes its message
 * to a private helper. That helper launches a coroutine in the supplied scope and calls the
 * platform showNotification inside a change block, so callers may return before the notification
 * appears.
 */
package com.jetbrains.toolbox.embark

import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal val EmbArkCategory = NotificationCategory("embark", notr("EmbArk"))

class EmbArkNotifications(
  private val notificationScope: CoroutineScope,
) {
  fun showSuccessNotification(message: String) =
    showNotification(message, NotificationSeverity.Success, NotificationDuration.Short)

  fun showWarningNotification(message: String) =
    showNotification(message, NotificationSeverity.Warning, NotificationDuration.Medium)

  fun showErrorNotification(message: String) =
    showNotification(message, NotificationSeverity.Error, NotificationDuration.Indefinite)

  private fun showNotification(
    message: String,
    severity: NotificationSeverity,
    duration: NotificationDuration,
  ) {
    notificationScope.launch {
      change {
        // The named arguments category, title and icon match only the imported platform function,
        // not this class's private overload.
        showNotification(
          category = EmbArkCategory,
          title = message.notr(),
          icon = null,
          severity = severity,
          duration = duration
        )
      }
    }
  }
}
