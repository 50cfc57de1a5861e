package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.SnackbarManager

/** What an environment's agent asks the program to show the user. */
sealed interface RemoteEvent {
  /** A message; with [url], its action opens that page. */
  data class Message(val title: String, val text: String, val url: String? = null) : RemoteEvent

  /** Work the agent does for the user, shown with a progress notification while [work] runs. */
  class Task(val title: LocalizableString, val description: LocalizableString, val work: suspend () -> Unit) : RemoteEvent
}

/** Shows the events of environments' agents: messages as snackbars, tasks as progress notifications. */
class RemoteEventHandler(
  private val notificationManager: NotificationManager,
  private val snackbarManager: SnackbarManager,
  private val urlHandler: UrlHandler,
) {
  suspend fun handle(event: RemoteEvent) {
    when (event) {
      is RemoteEvent.Message -> {
        val result = snackbarManager.showSnackbar(
          SnackbarInfo(title = event.title, text = event.text, actionButtonText = event.url?.let { "Open" })
        )
        if (result == SnackbarResult.PrimaryAction && event.url != null) urlHandler.openUrl(event.url)
      }
      is RemoteEvent.Task -> notificationManager.withProgressNotification(event.title, event.description) { event.work() }
    }
  }
}
