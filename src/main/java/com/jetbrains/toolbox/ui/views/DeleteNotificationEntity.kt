/*
 * Deletes the entity held in the Compose state inside one change block, leaving the state's
 * reference itself unchanged.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import fleet.kernel.change

suspend fun deleteNotificationEntity(notificationEntity: MutableState<NotificationEntity?>) {
  notificationEntity.value?.let { entity ->
    change {
      // The entity may already be gone, so delete only if it still exists.
      if (exists(entity)) {
        entity.delete()
      }
    }
  }
}
