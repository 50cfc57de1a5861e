/*
 * Nulls the Compose notification state from within tryWithEntities bound to the given entity; the
 * entity itself is left unchanged.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import fleet.kernel.tryWithEntities

suspend fun useNotificationEntity(
  entity: NotificationEntity,
  notificationEntity: MutableState<NotificationEntity?>,
) {
  tryWithEntities(entity) {
    clearNotificationEntity(notificationEntity)
  }
}
