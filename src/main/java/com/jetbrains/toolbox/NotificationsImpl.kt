/*
 * Shows info and error notifications by switching to the given coroutine context and creating each
 * notification inside a rhizome change block.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.notifications.showErrorNotification
import com.jetbrains.toolbox.platform.notifications.showInfoNotification
import fleet.kernel.change
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class NotificationsImpl(private val rhizomeContext: CoroutineContext) : Notifications {
    override suspend fun showInfoMessage(message: String) {
        // withContext suspends the caller until the change block has finished.
        withContext(rhizomeContext) {
            change {
                showInfoNotification(notr(message))
            }
        }
    }

    override suspend fun showErrorMessage(message: String) {
        withContext(rhizomeContext) {
            // Follows the same path as showInfoMessage and differs only in the kind of
            // notification.
            change {
                showErrorNotification(notr(message))
            }
        }
    }
}
