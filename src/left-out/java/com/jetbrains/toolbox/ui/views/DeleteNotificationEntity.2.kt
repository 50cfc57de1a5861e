/*
 * Deletes the notification held in a Compose state, if one is set, inside a kernel change.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import fleet.kernel.change

suspend fun deleteNotificationEntity(notificationEntity: @JvmSuppressWildcards MutableState<NotificationEntity?>) {
  val entity = notificationEntity.value
  if (entity != null) {
    // The exists check skips the delete when the entity is no longer in the database.
    change { if (entity.exists()) delete(entity) }
  }
}
