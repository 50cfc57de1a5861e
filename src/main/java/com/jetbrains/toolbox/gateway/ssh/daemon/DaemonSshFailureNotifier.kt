/*
 * Turns reported daemon-SSH failure diagnostics into a single indefinite error notification at a
 * time. report pushes the text into a shared flow without suspending. showReportedFailures
 * collects that flow and, for each item, replaces the previous notification inside a change
 * transaction. The report button starts log collection on the IO dispatcher in the collector's
 * scope and opens an issue URL. Nothing is shown unless showReportedFailures is running, because a
 * flow without replay drops items emitted while it has no subscriber.
 */
package com.jetbrains.toolbox.gateway.ssh.daemon

import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.LocalLogCollector
import com.jetbrains.toolbox.generateReportIssueUrl
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.platform.notifications.NotificationButton
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationLink
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification

import fleet.kernel.change

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

private val DaemonSshNotifications = NotificationCategory("daemon-ssh", trl("SSH connections"))

class DaemonSshFailureNotifier(
  private val localLogCollector: LocalLogCollector,
  private val osIntegrationManager: OSIntegrationManager,
  private val urlHandler: UrlHandler,
) {

  // Holds up to 16 reports waiting for the collector; once those are queued, tryEmit fails.
  private val failures = MutableSharedFlow<String>(extraBufferCapacity = 16)
  // Notification currently on screen, kept so that the next failure replaces it instead of adding
  // another.
  private var current: NotificationEntity? = null

  fun report(diagnostics: String) {
    // The result is ignored, so a report is lost silently when the buffer is full or nothing is
    // collecting.
    failures.tryEmit(diagnostics)
  }

  // Shows a notification for every reported failure; never returns normally.
  suspend fun showReportedFailures() {
    // Provides the scope that button handlers launch into, so their jobs are cancelled when
    // collection stops.
    coroutineScope {
      failures.collect { show(it, this) }
    }
  }

  private suspend fun show(diagnostics: String, scope: CoroutineScope) {
    val reportUrl = generateReportIssueUrl("SSH connections are unavailable", diagnostics)
    change {
      val current = this@DaemonSshFailureNotifier.current
      // The entity may no longer exist; it is deleted only when it still exists, and otherwise the
      // stale reference is simply dropped.
      if (current != null && exists(current)) {
        this@DaemonSshFailureNotifier.current?.let { delete(it) }
      }
      else {
        this@DaemonSshFailureNotifier.current = null
      }
      this@DaemonSshFailureNotifier.current = showNotification(
        category = DaemonSshNotifications,
        title = trl("SSH connections are unavailable"),
        icon = NotificationIcon.error,
        severity = NotificationSeverity.Error,
        description = trl("The Toolbox App can’t use jetbrainsd, which is required for SSH connections in this version. " +
                   "This may happen if jetbrainsd fails to start, is blocked by security settings, or stops during authentication.\n\n" +
                   "Submit the logs and create an issue in the YouTrack system so we can investigate the issue further."),
        buttonAction = NotificationButton.primary(trl("Report with logs")) {
          scope.launch(Dispatchers.IO) {
            // Any exception while collecting logs yields null, and the plain log file is opened
            // instead.
            val logsPath = try {
              localLogCollector.collectLocalLogs()
            }
            catch (_: Exception) {
              null
            }

            osIntegrationManager.openPath(logsPath ?: osIntegrationManager.logFile)
          }

          // Runs right away, without waiting for log collection to finish.
          urlHandler.openUrl(reportUrl)
        },
        secondaryActions = listOf(
          NotificationLink.default(trl("Open logs folder")) {
            osIntegrationManager.openPath(osIntegrationManager.logFile)
          },
        ),
        duration = NotificationDuration.Indefinite,
        showSystemNotificationIfNeeded = true,
        false,
      )
    }
  }
}
