/*
 * Keeps a daemon failure as a database entity that ties its diagnostics and a Boolean uploading
 * flag to the notification shown for it. Callers build one through create inside a change scope,
 * and then read the uploading flag and the notification through the delegated properties.
 */
package com.jetbrains.toolbox.ui.daemon

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.toolbox.platform.daemon.diagnostics.DaemonFailureDiagnostics
import com.jetbrains.toolbox.platform.notifications.NotificationEntity

class DaemonFailureNotificationEntity(override val eid: Int) : Entity {
  val uploading: Boolean by uploadingAttr

  val notification: NotificationEntity by notificationAttr

  companion object : EntityType<DaemonFailureNotificationEntity>(
    DaemonFailureNotificationEntity::class,
    ::DaemonFailureNotificationEntity
  ) {
    private val diagnosticsAttr = requiredTransient<DaemonFailureDiagnostics>("diagnostics")
    /**
     * The default lambda supplies false, which is why create can skip this required attribute.
     */
    private val uploadingAttr = requiredTransient<Boolean>("uploading") { false }

    /**
     * The reference carries both cascade-delete flags, linking this entity's lifetime with that of
     * its notification.
     */
    private val notificationAttr = requiredRef<NotificationEntity>(
      "notification",
      RefFlags.CASCADE_DELETE,
      RefFlags.CASCADE_DELETE_BY
    )

    /**
     * create can run only inside a ChangeScope, because new adds the entity within that change.
     */
    context(_: ChangeScope)
    fun create(
      diagnostics: DaemonFailureDiagnostics,
      notification: NotificationEntity
    ): DaemonFailureNotificationEntity {
      return new {
        it.set(diagnosticsAttr, diagnostics)
        it.set(notificationAttr, notification)
      }
    }
  }
}
