/*
 * Fallback for main window navigations that no other handler takes. It logs a warning with the
 * URI, then launches a coroutine so the caller is not blocked. That coroutine shows a short
 * warning notification under a shared Navigation category.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.navigation.MainWindowNavigationHandler
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification
import fleet.kernel.change
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

private val MainWindowNavigationCategory = NotificationCategory(
  id = "MainWindowNavigation",
  name = trl("Navigation"),
)

class UnhandledMainWindowNavigationHandler(
  private val scope: CoroutineScope
) : MainWindowNavigationHandler {
  // Returns at once; the notification is posted later inside a change block on the given scope, so
  // it appears only if that scope is still active.
  override fun handle(uri: URI) {
    Logger.warn("No main window navigation handler for uri=\"$uri\"; showing fallback notification")
    scope.launch {
      change {
        showNotification(
          category = MainWindowNavigationCategory,
          title = trl("Could not open the requested page"),
          icon = NotificationIcon.warning,
          severity = NotificationSeverity.Warning,
          duration = NotificationDuration.Short
        )
      }
    }
  }
}
