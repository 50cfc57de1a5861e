/*
 * Turns daemon failure events into user notifications and keeps a record entity for each one
 * shown. The worker collects events from the failure reporter and passes each one to the handler.
 * The handler first drops the event if any stored entity is uploading. Otherwise it deletes every
 * other stored entity and then picks a notification by the failure kind. Each show function
 * creates its notification and its entity inside one change block. Button callbacks later reach
 * that entity to share logs or to record that the user dismissed it.
 */
package com.jetbrains.toolbox.ui.daemon

import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildType
import com.jetbrains.toolbox.type
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.platform.daemon.diagnostics.DaemonFailureDiagnostics
import com.jetbrains.toolbox.platform.daemon.diagnostics.DaemonFailureEvent
import com.jetbrains.toolbox.platform.daemon.diagnostics.DaemonFailureKind
import com.jetbrains.toolbox.platform.daemon.diagnostics.PersistentDaemonFailureReporter
import com.jetbrains.toolbox.platform.koin.WorkerScope
import com.jetbrains.toolbox.platform.notifications.NotificationButton
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationLink
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.tools.troubleshooting.DaemonFailureReportService
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Both show functions use this one category, so all daemon failure notifications are grouped
 * together.
 */
private val DaemonNotifications =
  NotificationCategory(id = "daemon", name = trl { "Acme Daemon" })

/**
 * Observes daemon failure events and shows a notification for each failure. Persistent failures
 * block CLI commands; temporary (recovered) failures are shown only for non-release builds and
 * only until the user dismisses them via "Don't show again".
 */
@Suppress("RS-WRKR1")
fun WorkerScope.daemonFailureNotificationWorker(
  appCs: CoroutineScope,
  urlHandler: UrlHandler,
  reporter: PersistentDaemonFailureReporter,
  reportService: DaemonFailureReportService,
  settingsManager: SettingsManager,
) {
  launch {
    // Events are handled one at a time in arrival order, because the collector suspends until each
    // handler call returns.
    reporter.events.collect { event ->
      handleDaemonFailureEvent(
        appCs = appCs,
        urlHandler = urlHandler,
        reportService = reportService,
        settingsManager = settingsManager,
        event = event,
      )
    }
  }
}

internal suspend fun handleDaemonFailureEvent(
  appCs: CoroutineScope,
  urlHandler: UrlHandler,
  reportService: DaemonFailureReportService,
  settingsManager: SettingsManager,
  event: DaemonFailureEvent,
) {
  // An entity marked uploading means logs for an earlier failure are still being sent, so the new
  // event is dropped rather than replacing that notification.
  if (DaemonFailureNotificationEntity.all().any { it.uploading }) return

  // Clearing runs before the event kind is checked, so even a Recovered event removes the previous
  // non-uploading entities without showing anything new.
  change {
    DaemonFailureNotificationEntity.all()
      .filterNot { it.uploading }
      .forEach { delete(it) }
  }

  when (event) {
    is DaemonFailureEvent.Failure -> when (event.diagnostics.kind) {
      DaemonFailureKind.PERSISTENT -> showPersistentFailureNotification(
        appCs = appCs,
        reportService = reportService,
        urlHandler = urlHandler,
        event = event,
      )

      DaemonFailureKind.TEMPORARY -> {
        // On a Release build, temporary failures never produce a notification. On other builds
        // they do until the user picks the dismiss link, which sets this flag.
        if (Build.type !is BuildType.Release && !settingsManager.settings.value.internal.daemonRecoveryReportDismissed) {
          showRecoveredFailureNotification(
            appCs = appCs,
            reportService = reportService,
            settingsManager = settingsManager,
            event = event,
          )
        }
      }
    }

    is DaemonFailureEvent.Recovered -> Unit
  }
}

private suspend fun showPersistentFailureNotification(
  appCs: CoroutineScope,
  reportService: DaemonFailureReportService,
  urlHandler: UrlHandler,
  event: DaemonFailureEvent.Failure,
) {
  change {
    // The button lambdas capture this variable and read it only when clicked, after the also block
    // below has assigned the entity.
    lateinit var failureNotificationEntity: DaemonFailureNotificationEntity
    showNotification(
      category = DaemonNotifications,
      title = trl { "Acme Daemon isn’t running" },
      icon = NotificationIcon.error,
      severity = NotificationSeverity.Error,
      description = trl {
        "Opening Acme links from the browser and some sign-in flows may not work. To recover, try " +
          "manually terminating the acmed process and restart Toolbox."
      },
      buttonAction = NotificationButton.secondary(trl { "Learn more" }) {
        urlHandler.openUrl("https://help.example/daemon")
      },
      secondaryActions = listOf(
        NotificationLink.default(trl { "Share logs" }) {
          // The diagnostics passed here are the ones of the event that created this notification,
          // not of any later event.
          failureNotificationEntity.shareLogs(appCs, reportService, event.diagnostics)
        },
      ),
      duration = NotificationDuration.Indefinite,
    ).also {
      // The entity holds the returned notification together with the diagnostics, and the next
      // handled event deletes it unless it is uploading.
      failureNotificationEntity = DaemonFailureNotificationEntity.create(
        diagnostics = event.diagnostics,
        notification = it,
      )
    }
  }
}

private suspend fun showRecoveredFailureNotification(
  appCs: CoroutineScope,
  reportService: DaemonFailureReportService,
  settingsManager: SettingsManager,
  event: DaemonFailureEvent.Failure,
) {
  change {
    // This uses the same capture pattern as the persistent notification, but here log sharing is
    // the primary button and dismissal is the secondary link.
    lateinit var failureNotificationEntity: DaemonFailureNotificationEntity
    showNotification(
      category = DaemonNotifications,
      title = trl { "Help us improve Toolbox" },
      icon = NotificationIcon.info,
      severity = NotificationSeverity.Generic,
      description = trl {
        "Toolbox ran into an internal issue but recovered automatically. Share logs to help us " +
          "prevent this in the future."
      },
      buttonAction = NotificationButton.primary(trl { "Share logs" }) {
        failureNotificationEntity.shareLogs(appCs, reportService, event.diagnostics)
      },
      secondaryActions = listOf(
        NotificationLink.default(trl { "Don’t show this again" }) {
          failureNotificationEntity.dontShowAgainAction(appCs, settingsManager)
        },
      ),
      duration = NotificationDuration.Indefinite,
    ).also {
      failureNotificationEntity = DaemonFailureNotificationEntity.create(
        diagnostics = event.diagnostics,
        notification = it,
      )
    }
  }
}

/**
 * The link callback is not a suspend function, so the entity is removed in a coroutine on the app
 * scope.
 */
private fun DaemonFailureNotificationEntity.dontShowAgainAction(
  appCs: CoroutineScope,
  settingsManager: SettingsManager,
) {
  // The flag is set before the entity is removed, so later temporary failures are skipped by the
  // check in the handler.
  settingsManager.updateInternalSettings { it.copy(daemonRecoveryReportDismissed = true) }
  appCs.launch {
    change {
      val self = this@dontShowAgainAction
      // By the time this runs, the cleanup step of a later event may already have deleted the
      // entity, so it is checked first.
      if (self.exists()) delete(self)
    }
  }
}

private fun DaemonFailureNotificationEntity.shareLogs(
  appCs: CoroutineScope,
  reportService: DaemonFailureReportService,
  diagnostics: DaemonFailureDiagnostics,
) {
  // This forwards only the diagnostics to the report service and does not change the entity.
  reportService.reportDaemonFailure(diagnostics)
}
