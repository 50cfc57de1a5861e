/*
 * Builds the help and diagnostics actions: open the help page, report an issue, show the log file,
 * and collect logs. Each action reads the window id from its data context and hides itself in any
 * window other than the main one. Callbacks hand a URL to UrlHandler or a path to
 * OSIntegrationManager. Log collection runs in the background and reports failure as an error
 * notification.
 */
package com.jetbrains.toolbox.ui.actions

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.LocalLogCollector
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.platform.notifications.showErrorNotification
import com.jetbrains.toolbox.ui.REPORT_ISSUE_URL
import com.jetbrains.toolbox.ui.window.KnownWindowIds
import fleet.kernel.change
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Toolbox App Help action.
 */
fun helpPageAction(
  urlHandler: UrlHandler,
): Action = buildAction(UIActions.helpPage, trl("Toolbox App Help")) {
  // Declares the window id as a required input, so the dynamic block below can read it.
  val windowId = required(UIDataKeys.windowId)
  dynamic {
    // Visible only in the main window.
    setHidden(getValue(windowId) != KnownWindowIds.mainWindow)
    callback {
      urlHandler.openUrl("https://docs.example/help")
    }
  }
}

/**
 * Report an Issue action.
 */
fun reportIssueAction(
  urlHandler: UrlHandler,
): Action = buildAction(UIActions.reportIssue, trl("Report an Issue")) {
  val windowId = required(UIDataKeys.windowId)
  dynamic {
    setHidden(getValue(windowId) != KnownWindowIds.mainWindow)
    callback {
      urlHandler.openUrl(REPORT_ISSUE_URL)
    }
  }
}

/**
 * Show logs on filesystem item.
 */
fun showLogsAction(
  osIntegrationManager: OSIntegrationManager,
): Action = buildAction(
  id = UIActions.showLogs,
  name = when {
    // The label is picked once, when the action is built, from the host OS; for example, on
    // Windows it reads "Show Logs in Explorer".
    Os.isMac() -> trl("Show Logs in Finder")
    Os.isWindows() -> trl("Show Logs in Explorer")
    else -> trl("Show Logs in File Manager")
  },
) {
  val windowId = required(UIDataKeys.windowId)
  dynamic {
    setHidden(getValue(windowId) != KnownWindowIds.mainWindow)
    callback {
      osIntegrationManager.openPath(osIntegrationManager.logFile)
    }
  }
}

/**
 * Collect logs on filesystem item.
 */
fun collectLogsAction(
  localLogCollector: LocalLogCollector,
  osIntegrationManager: OSIntegrationManager,
): Action = buildAction(
  id = UIActions.collectLogs,
  name = trl("Collect Logs and Diagnostic Data"),
) {
  val windowId = required(UIDataKeys.windowId)
  dynamic {
    setHidden(getValue(windowId) != KnownWindowIds.mainWindow)
    callback {
      // Collection runs on the IO dispatcher, so the callback returns before the logs are
      // gathered.
      coroutineScope.launch(Dispatchers.IO) {
        val file = try {
          localLogCollector.collectLocalLogs()
        } catch (e: Exception) {
          null
        }
        if (file != null) {
          osIntegrationManager.openPath(file)
        } else {
          // The notification is posted inside a `change` block, since failure is reported from the
          // background coroutine.
          change { showErrorNotification(trl("Failed to collect Toolbox App logs")) }
        }
      }
    }
  }
}
