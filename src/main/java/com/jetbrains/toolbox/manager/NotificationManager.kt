package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.ActionProgress
import java.net.URL
import kotlinx.coroutines.flow.Flow

/**
 * The program's own in-app notifications that outlive a screen: update failures and the progress
 * of long background work.
 */
interface NotificationManager {
    /**
     * Tells that the program's update failed; [url] points at help.
     */
    fun showSelfUpdateFailNotification(message: LocalizableString, url: URL)

    fun clearSelfUpdateFailNotification()

    /**
     * Shows the log collection of a remote environment until [progress] is Finished; its Cancel
     * button calls [onCancel].
     */
    fun showLogCollectionNotification(environmentName: String, toolName: String?, progress: Flow<ProgressNotification>, onCancel: () -> Unit)

    /**
     * Shows the start of a remote-development client until [progress] is Finished.
     */
    fun showCWMProgressNotification(clientName: String, progress: Flow<ProgressNotification>, onCancel: () -> Unit)

    /**
     * Runs [block] while a notification with [title] and [description] shows that it is working.
     */
    suspend fun <T> withProgressNotification(title: LocalizableString, description: LocalizableString, block: suspend () -> T): T
}

/**
 * One step of work a progress notification follows.
 */
sealed interface ProgressNotification {
    /**
     * [progress] is null when the step's share of the work is unknown.
     */
    data class InProgress(val title: LocalizableString, val progress: ActionProgress?, val canCancel: Boolean) : ProgressNotification

    data object Finished : ProgressNotification
}
