/*
 * Deletes the warning notification held in a Kotlin Ref inside a kernel change, and does nothing
 * when the ref holds null.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import fleet.kernel.change
import kotlin.jvm.internal.Ref

suspend fun deleteWarningNotificationFirst(warningNotification: Ref.ObjectRef<NotificationEntity?>) {
    warningNotification.element?.let {
      change { delete(it) }
    }
  }
