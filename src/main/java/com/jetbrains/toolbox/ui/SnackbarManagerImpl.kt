/*
 * Shows a snackbar request as an OK/Cancel platform notification and suspends until its outcome
 * arrives. showSnackbar switches to the kernel coroutine context and creates the notification
 * inside a change block, passing a CompletableDeferred for the outcome. A child job keeps the
 * entity in use while the outcome is awaited. The outcome is mapped to a SnackbarResult and
 * optionally logged, and the job is cancelled in finally.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.InAppNotificationDuration
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationOkCancelOutcome
import com.jetbrains.toolbox.platform.notifications.showOkCancelNotification
import com.jetbrains.toolbox.rhizome.kernelCoroutineContext
import fleet.kernel.change
import fleet.kernel.useEntity
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SnackbarManagerImpl(
  override val i18n: I18n,
  private val statisticsManager: StatisticsManager?,
  private val rhizomeContext: CoroutineContext,
) : SnackbarManager {

  override suspend fun showSnackbar(info: SnackbarInfo): SnackbarResult = withContext(rhizomeContext.kernelCoroutineContext()) {
    // Long falls back to Medium, the same as no override, so only Short and Indefinite change the
    // platform duration.
    val duration = when (info.durationOverride) {
      null -> NotificationDuration.Medium
      InAppNotificationDuration.Short -> NotificationDuration.Short
      InAppNotificationDuration.Long -> NotificationDuration.Medium
      InAppNotificationDuration.Indefinite -> NotificationDuration.Indefinite
    }
    val outcomeDef = CompletableDeferred<NotificationOkCancelOutcome?>()
    val notification = change {
      // With title "" and text "Saved", the header is "Saved" and the body is null; otherwise the
      // title is the header and the text is the body.
      val (header, body) = info.title.ifEmpty { info.text } to info.text.takeIf { info.title.isNotEmpty() }
      // Without custom text the primary button reads a translated "OK"; the dismiss button text
      // stays null unless a negative label is given.
      val action = info.actionButtonText?.notr() ?: "OK".trl()
      val dismiss = info.actionButtonNegative?.notr()
      showOkCancelNotification(
        header.notr(), body?.notr(), SnackbarCategory, action, dismiss, duration, outcomeDef
      )
    }
    // Keeps the notification entity in use until the outcome is known; cancelled once the snackbar is resolved.
    val keeper: Job = launch {
      try {
        useEntity(notification) { awaitCancellation() }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
      }
    }
    try {
      // A null outcome becomes NoAction.
      val result = when (outcomeDef.await()) {
        null -> SnackbarResult.NoAction
        NotificationOkCancelOutcome.Ok -> SnackbarResult.PrimaryAction
        NotificationOkCancelOutcome.Cancel -> SnackbarResult.SecondaryAction
      }
      // Nothing is logged when notificationType, statisticsManager or its logger is null.
      info.notificationType?.let {
        statisticsManager?.logger?.log(
          Fus.Counters.UI.notifications, when (result) {
            SnackbarResult.PrimaryAction -> FusEnums.UIAction.OK
            SnackbarResult.SecondaryAction -> FusEnums.UIAction.CANCEL
            // Only NoAction can reach here among these three, since the mapping above never yields
            // ActionPerformed or Dismissed.
            SnackbarResult.NoAction, SnackbarResult.ActionPerformed, SnackbarResult.Dismissed -> FusEnums.UIAction.CLOSE
          }, FusEnums.UIGenerator.MOUSE, it
        )
      }
      result
    } finally {
      // Runs on success, exception or cancellation alike, releasing the entity.
      keeper.cancel()
    }
  }
}

/**
 * Every snackbar shares this category, identified by "snackbar" with a translated label.
 */
val SnackbarCategory = NotificationCategory("snackbar", "Snackbar".trl())
