/*
 * Shows a scripted IDE progress notification. A flow emits three in-progress steps two seconds
 * apart and then Finished, and notificationManager gets it with a fixed title and an empty
 * callback.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.ProgressNotification
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow

private suspend fun showIdeProgressNotification(notificationManager: NotificationManager) {
    // The flow is cold, so nothing is emitted until the notification manager collects it.
    val flow = flow<ProgressNotification> {
        emit(ProgressNotification.InProgress("Connecting...".notr(), null, true))
        delay(2_000)
        emit(ProgressNotification.InProgress("Downloading client...".notr(), null, true))
        delay(2_000)
        emit(ProgressNotification.InProgress("Starting IDE...".notr(), null, false))
        delay(2_000)
        emit(ProgressNotification.Finished)
    }
    notificationManager.showCWMProgressNotification("IntelliJ IDEA 2024.3", flow, {})
}
