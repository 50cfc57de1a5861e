/*
 * Shows and removes notifications, which live as database entities, for self-update failures, log
 * collection, client startup and any suspended block the caller wraps. The fire-and-forget methods
 * launch their work on the given scope in the database context and return at once.
 * withProgressNotification instead suspends the caller until its block ends. The latest
 * self-update failure notification is kept in an atomic reference, so a new one replaces it and
 * clearing removes it. Progress notifications start indeterminate, follow their flow and are
 * deleted when it ends or fails.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.ProgressNotification
import com.jetbrains.toolbox.platform.notifications.NotificationButton
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.platform.notifications.NotificationDuration
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import com.jetbrains.toolbox.platform.notifications.NotificationIcon
import com.jetbrains.toolbox.platform.notifications.NotificationSeverity
import com.jetbrains.toolbox.platform.notifications.showNotification
import fleet.kernel.change
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each category pairs a fixed id with a translated name, so self-update failures and background
 * progress are kept apart.
 */
private val SelfUpdateNotifications = NotificationCategory("self-update", trl("Updates"))
private val ProgressNotifications = NotificationCategory("progress", trl("Background tasks"))

/**
 * Notifications are entities in the database; every change runs in [rhizomeContext].
 */
class NotificationManagerImpl(
    i18n: StateFlow<I18n>,
    private val coroutineScope: CoroutineScope,
    private val rhizomeContext: CoroutineContext,
) : NotificationManager {
    // Holds the self-update failure notification shown last, or null after clearing; getAndSet
    // swaps atomically, so each concurrent call deletes only the entity it replaced.
    private val selfUpdateFailNotification = AtomicReference<NotificationEntity?>(null)

    // The caller returns before the block runs; nothing from the block reaches the caller.
    private fun inDatabase(block: suspend () -> Unit) {
        coroutineScope.launch(rhizomeContext) { block() }
    }

    override fun showSelfUpdateFailNotification(message: LocalizableString, url: URL) = inDatabase {
        val entity = change {
            showNotification(
                SelfUpdateNotifications,
                trl("Cannot update the Toolbox App"),
                NotificationIcon.error,
                NotificationSeverity.Error,
                description = message,
                buttonAction = NotificationButton.primary(trl("Learn more")) { urlOpener(url.toString()) },
                duration = NotificationDuration.Indefinite,
            )
        }
        // The new entity is stored before the old one is deleted, so a failure notice stays on
        // screen throughout.
        selfUpdateFailNotification.getAndSet(entity)?.let { old -> change { deleteIfExists(old) } }
    }

    override fun clearSelfUpdateFailNotification() = inDatabase {
        selfUpdateFailNotification.getAndSet(null)?.let { old -> change { deleteIfExists(old) } }
    }

    override fun showLogCollectionNotification(environmentName: String, toolName: String?, progress: Flow<ProgressNotification>, onCancel: () -> Unit) {
        // The template depends on whether a tool is named; with toolName "X" and environment "Y"
        // the title reads "Collecting X logs from Y".
        val title = if (toolName != null) {
            trl("Collecting {{toolName}} logs from {{envName}}", "toolName" to toolName, "envName" to environmentName)
        } else {
            trl("Collecting logs from {{envName}}", "envName" to environmentName)
        }
        showProgress(title, progress, onCancel)
    }

    override fun showCWMProgressNotification(clientName: String, progress: Flow<ProgressNotification>, onCancel: () -> Unit) {
        showProgress(trl("Starting {{clientName}}", "clientName" to clientName), progress, onCancel)
    }

    /**
     * The notification follows [progress] until Finished, then disappears.
     */
    private fun showProgress(title: LocalizableString, progress: Flow<ProgressNotification>, onCancel: () -> Unit) = inDatabase {
        val entity = change {
            showNotification(
                ProgressNotifications,
                title,
                null,
                NotificationSeverity.Generic,
                buttonAction = NotificationButton.secondary(trl("Cancel")) { onCancel() },
                duration = NotificationDuration.Indefinite,
            ).also { it.setIndeterminateProgress() }
        }
        try {
            // takeWhile ends collection at the first value that is not InProgress, so the cast
            // below always holds; each step is written in its own change.
            progress.takeWhile { it is ProgressNotification.InProgress }.collect { step ->
                step as ProgressNotification.InProgress
                change {
                    // The entity may already have been removed; skipping the update keeps draining
                    // the flow without writing to a deleted entity.
                    if (!entity.exists()) return@change
                    val actionProgress = step.progress
                    // A step with a progress value shows that value with the step's title; a step
                    // without one returns to indeterminate progress.
                    if (actionProgress != null) entity.setProgress(actionProgress.value.value, step.title) else entity.setIndeterminateProgress()
                }
            }
        } finally {
            // Runs when the flow finishes and when it throws, so the notification does not outlive
            // its task.
            change { deleteIfExists(entity) }
        }
    }

    // The notification exists before block starts and stays until block returns or throws; block's
    // result or exception passes through unchanged.
    override suspend fun <T> withProgressNotification(title: LocalizableString, description: LocalizableString, block: suspend () -> T): T {
        val entity = withContext(rhizomeContext) {
            change {
                showNotification(
                    ProgressNotifications,
                    title,
                    null,
                    NotificationSeverity.Generic,
                    description = description,
                    duration = NotificationDuration.Indefinite,
                ).also { it.setIndeterminateProgress() }
            }
        }
        try {
            return block()
        } finally {
            // NonCancellable lets the deletion still run when the caller has been cancelled.
            withContext(rhizomeContext + NonCancellable) { change { deleteIfExists(entity) } }
        }
    }
}

/**
 * Guarded so that an entity already removed, for instance by an earlier clear, is not deleted a
 * second time.
 */
private fun ChangeScope.deleteIfExists(entity: NotificationEntity) {
    if (entity.exists()) delete(entity)
}
