/*
 * Starts coroutines in the caller's scope that react to notification entities: one holds timed
 * notifications alive for their duration, one removes every other notification when a new one
 * appears, and one ties an ok/cancel handle's outcome to its notification's lifetime.
 */
package com.jetbrains.toolbox.platform.notifications

import com.jetbrains.toolbox.i18n.gettext.I18n
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun manageNotifications(cs: CoroutineScope, i18n: I18n) {
    cs.launch {
        // A null duration skips the notification, so this coroutine only holds notifications that
        // have a duration, and each one only until its delay ends.
        NotificationEntity.each().launchOnEach { notification ->
            notification.duration.duration?.let { duration ->
                // hold the notification entity for as long as it should be shown
                useEntity(notification) {
                    delay(duration)
                }
            }
        }
    }
}

fun showOnlyOneNotification(cs: CoroutineScope) {
    cs.launch {
        NotificationEntity.each().launchOnEach { notification ->
            change {
                // The deletion runs inside a single change block, and the eid check keeps the
                // notification that triggered it.
                NotificationEntity.all().forEach { existingNotification ->
                    if (existingNotification.eid != notification.eid) {
                        delete(existingNotification)
                    }
                }
            }
        }
    }
}

fun manageOkCancelNotifications(cs: CoroutineScope) {
    cs.launch {
        NotificationOkCancelHandleEntity.each().launchOnEach { handle ->
            val outcome = handle.outcome
            launch {
                // when cancelled, resolve the outcome as "no answer"
                try {
                    awaitCancellation()
                } catch (e: Throwable) {
                    // NonCancellable lets the null completion run while cancelling, so waiters on
                    // the outcome resume; the rethrow keeps cancellation propagating.
                    withContext(NonCancellable) {
                        outcome.complete(null)
                    }
                    throw e
                }
            }
            // The notification stays held until the outcome completes, by a real answer or by the
            // null above.
            launch {
                useEntity(handle.notification) {
                    outcome.await()
                }
            }
        }
    }
}
