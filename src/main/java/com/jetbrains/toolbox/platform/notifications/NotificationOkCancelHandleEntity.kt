/*
 * Links a notification to a CompletableDeferred that a caller can await for an ok/cancel outcome.
 * new records both in one change inside a ChangeScope, and because the notification reference
 * cascades deletion, the handle disappears together with its notification.
 */
package com.jetbrains.toolbox.platform.notifications

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import kotlinx.coroutines.CompletableDeferred

// @formatter:off
class NotificationOkCancelHandleEntity internal constructor(override val eid: Int) : Entity {
  companion object : EntityType<NotificationOkCancelHandleEntity>(NotificationOkCancelHandleEntity::class, ::NotificationOkCancelHandleEntity) {
    // @formatter:on
    /** Deleted with its notification, so a notification that is closed or replaced ends the caller's wait. */
    internal val notificationAttr = requiredRef<NotificationEntity>("notification", RefFlags.CASCADE_DELETE_BY)
    /**
     * Indexed, so a handle can be found from its deferred; the deferred's value type admits null
     * as well as an outcome.
     */
    internal val outcomeAttr = requiredTransient<CompletableDeferred<NotificationOkCancelOutcome?>>("outcome", Indexing.INDEXED, null)

    context(_: ChangeScope)
    fun new(
      notification: NotificationEntity,
      outcome: CompletableDeferred<NotificationOkCancelOutcome?>
    ): NotificationOkCancelHandleEntity = new {
      it[notificationAttr] = notification
      it[outcomeAttr] = outcome
    }
  }

  val notification: NotificationEntity by notificationAttr
  val outcome: CompletableDeferred<NotificationOkCancelOutcome?> by outcomeAttr
}
