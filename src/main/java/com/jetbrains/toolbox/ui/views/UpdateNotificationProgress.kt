/*
 * Drives a notification entity's progress over time: it waits 3 s, then makes eleven updates half
 * a second apart, each writing a fraction and a stage label in a change block, and finally waits 2
 * s.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.notifications.NotificationEntity
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlin.time.DurationUnit
import kotlin.time.toDuration

suspend fun CoroutineScope.updateNotificationProgress(entity: NotificationEntity) {
  delay(3.toDuration(DurationUnit.SECONDS))

  // Steps 0, 10, …, 100 become fractions 0.0 to 1.0; ensureActive ends the loop promptly once the
  // scope is cancelled.
  for (progress in 0..100 step 10) {
    ensureActive()
    delay(500.toDuration(DurationUnit.MILLISECONDS))

    change {
      // After the entity is deleted, writes are skipped but the loop keeps running.
      if (exists(entity)) {
        entity.setProgress(
          progress / 100f,
          when {
            progress < 30 -> "Downloading client…".notr()
            progress < 60 -> "Extracting files…".notr()
            progress < 90 -> "Starting IDE…".notr()
            else -> "Finalizing…".notr()
          }
        )
      }
    }
  }

  delay(2.toDuration(DurationUnit.SECONDS))
}
