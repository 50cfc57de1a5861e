/*
 * Forgets the current notification by nulling the shared Compose state; the stored entity is not
 * touched.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.platform.notifications.NotificationEntity

suspend fun clearNotificationEntity(notificationEntity: MutableState<NotificationEntity?>) {
  notificationEntity.value = null
}
