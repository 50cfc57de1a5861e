package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.platform.notifications.NotificationButton
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal val EulaNotifications = NotificationCategory(
  "eula",
  trl("User Agreement"),
)

/**
 * When the program starts with the User Agreement not accepted (the main window then shows it before anything else),
 * tells the user so, with a button that opens the main window. Returns at once.
 */
fun eulaNotificationsWorker(
  coroutineScope: CoroutineScope,
  endUserAgreementManager: EndUserAgreementManager,
  windowManager: WindowManager,
) {
  if (endUserAgreementManager.accepted) return
  coroutineScope.launch {
    change {
      showNotification(
        category = EulaNotifications,
        title = trl("Please review and accept the User Agreement to continue."),
        icon = NotificationIcon.Warning,
        severity = NotificationSeverity.Warning,
        buttonAction = NotificationButton.primary(trl("Review")) {
          coroutineScope.launch { windowManager.showWindow() }
        },
        duration = NotificationDuration.Indefinite,
      )
    }
  }
}
