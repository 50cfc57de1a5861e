/*
 * Turns status changes of an applications refresher into user notifications through three
 * coroutines that start when the presenter is built. One keeps a progress notification open while
 * a user-requested refresh runs. One shows an error with a retry button when a user-requested
 * refresh fails. One reports how many updates exist after a user-requested refresh succeeds. Each
 * collector uses collectLatest, so a new status cancels the handling of the previous one.
 */
package com.jetbrains.toolbox

import com.jetbrains.rhizomedb.EntityDoesNotExistException
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.gettext.trn
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.notifications.NotificationButton
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showInfoNotification
import com.jetbrains.toolbox.platform.notifications.showNotification
import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.WellKnownChannelId
import fleet.kernel.change
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.milliseconds

/** The category of the feed refresh's notifications. */
private val UpdatesNotifications = NotificationCategory("updates", trl("Updates"))

/**
 * All behaviour starts in init, so each instance launches its own collectors in the given scope
 * and shows its own notifications.
 */
@VisibleForTesting
class ApplicationsRefreshNotificationPresenter(
  applicationsRefresher: ApplicationsRefresher,
  settingsManager: SettingsManager,
  toolManager: ToolManager,
  coroutineScope: CoroutineScope,
  i18n: I18n,
) {

  init {
    coroutineScope.launch {
      applicationsRefresher.status.collectLatest { status ->
        // Show a notification only in case of a user request
        if (status !is ApplicationsRefreshStatus.Refreshing) return@collectLatest
        val refreshReason = status.reason
        if (refreshReason !is ModelUpdateReason.USER_REQUEST) return@collectLatest // only for user request
        // The source is matched by case-insensitive substring; a null source matches nothing, so
        // that request still gets the progress notification.
        if (listOf("CHECK_FOR_UPDATES_MENU_ITEM", "SCREEN_Main").any {
            refreshReason.source?.contains(it, ignoreCase = true) ?: false
        }) {
          // requests from these sources get no progress notification
          return@collectLatest
        }
        // A closed channel or an entity that no longer exists ends this handling quietly instead
        // of failing the collector.
        try {
          // The notification is created inside change and used while the block suspends forever;
          // when the next status arrives, collectLatest cancels awaitCancellation and the block is
          // left.
          useEntity(entity = change {
            showNotification(
              UpdatesNotifications,
              trl("Checking for updates"),
              null,
              severity = NotificationSeverity.Generic,
              duration = NotificationDuration.Indefinite,
            ).apply {
              setIndeterminateProgress()
            }
          }) {

            awaitCancellation()
          }
        } catch (ignored: ClosedSendChannelException) {
        } catch (ignored: EntityDoesNotExistException) {
        }
      }
    }

    coroutineScope.launch {
      // Refreshing passes the filter only so that a new refresh cancels any unfinished failure
      // handling; the next line then returns for it. Failures that were not user requests are
      // dropped.
      applicationsRefresher.status.filter { it is ApplicationsRefreshStatus.Failed && it.reason is ModelUpdateReason.USER_REQUEST || it is ApplicationsRefreshStatus.Refreshing }
        .collectLatest { status ->
          if (status !is ApplicationsRefreshStatus.Failed) return@collectLatest
          // The error is optional and is logged only when present.
          status.error?.let { Logger.error(it, "Failed to refresh") }

          val selfSettings = settingsManager.settings.value
          // The message reflects the proxy settings at the moment of failure, not at the time of
          // the request.
          val errorMessage = selfSettings.proxy.getThisProxyConnectionError()

          change {
            showNotification(
              UpdatesNotifications,
              trl("Update Error"),
              NotificationIcon.error,
              severity = NotificationSeverity.Error,
              description = errorMessage,
              buttonAction = NotificationButton.primary(trl("Try again")) {
                // The retry runs in the outer scope, so a later status that cancels this collector
                // does not cancel it; its source matches neither excluded source, so the retry
                // shows progress.
                coroutineScope.launch { applicationsRefresher.scheduleApplicationsListRefresh(reason = ModelUpdateReason.USER_REQUEST("SNACKBAR_ACTION")) }
              },
              duration = NotificationDuration.Medium,
            )
          }
        }
    }

    coroutineScope.launch {
      applicationsRefresher.status.filter { it is ApplicationsRefreshStatus.FinishedSuccessfully && it.reason is ModelUpdateReason.USER_REQUEST }.collectLatest {
        // Another successful status within this delay cancels the wait, so only the last one is
        // reported.
        delay(500.milliseconds)
        // Counts tools whose change options hold an update; with 3, trn picks the plural form and
        // fills {0} with 3, giving "3 updates available".
        val updates = toolManager.model.value.values.count { it.changeOptions?.update != null }
        // A missing toolbox channel counts as no update; this case is only reached when the count
        // above is zero.
        val hasToolboxUpdate = toolManager.channelState[WellKnownChannelId.toolbox]?.value?.changeOptions?.update != null
        val notificationTitle = when {
          updates > 0 -> notr(trn(
            i18n,
            "{0,number,integer} update available",
            "{0,number,integer} updates available",
            updates,
            updates,
          ))

          hasToolboxUpdate -> trl("No updates available. Please update Toolbox first.")
          else -> trl("No updates available")
        }
        change {
          showInfoNotification(notificationTitle)
        }
      }
    }
  }

  // Disabled gets the plain message; System, Automatic and a blank HTTP or SOCKS host ask to check
  // proxy settings; otherwise host "h" with port 8080 yields the address "h:8080" in the text.
  internal fun ProxySettings.getThisProxyConnectionError(): LocalizableString {
    val errorMessage = when (type) {
      ProxyType.Disabled -> trl("Cannot connect to server. Information may be outdated.")
      ProxyType.System -> trl("Cannot connect to server. Information may be outdated. Check proxy settings.")
      ProxyType.Automatic -> trl("Cannot connect to server. Information may be outdated. Check proxy settings.")
      ProxyType.HTTP, ProxyType.SOCKS -> {
        if (host.isBlank()) {
          trl("Cannot connect to server. Information may be outdated. Check proxy settings.")
        }
        else {
          val formattedProxyAddress = host + ":" + port
          trl("Cannot connect to server. Information may be outdated. Check proxy at {{proxyAddress}}", "proxyAddress" to formattedProxyAddress)
        }
      }
    }

    return errorMessage
  }
}
