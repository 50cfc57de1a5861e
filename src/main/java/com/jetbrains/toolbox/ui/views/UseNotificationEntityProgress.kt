/*
 * Runs the timed progress updates for an entity inside a useEntity block bound to that entity.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import fleet.kernel.useEntity

suspend fun useNotificationEntityProgress(entity: NotificationEntity) {
  useEntity(entity) {
    updateNotificationProgress(entity)
  }
}
