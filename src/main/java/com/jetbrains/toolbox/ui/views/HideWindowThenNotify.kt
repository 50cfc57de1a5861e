/*
 * Hides the app window, waits five seconds, then posts a short informational notification in its
 * own test category, so the notification shows up while the window is hidden.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification
import fleet.kernel.change
import kotlinx.coroutines.delay

suspend fun hideWindowThenNotify(windowManager: WindowManager) {
  windowManager.hideWindow()
  // Suspends the coroutine rather than blocking a thread, so the notification is posted 5,000 ms
  // after hideWindow returns.
  delay(5_000)
  change {
    showNotification(
      category = NotificationCategory(
        id = "test-delayed",
        name = trl("Test Delayed"),
      ),
      title = notr("Window was hidden 5 seconds ago!"),
      icon = NotificationIcon.info,
      severity = NotificationSeverity.Generic,
      duration = NotificationDuration.Short,
    )
  }
}
