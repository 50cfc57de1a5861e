/*
 * Both tests start the notification hosts under a child Job of the test's own job. Cancelling that
 * Job in the finally block stops the hosts and lets runBlocking return. The first test starts only
 * the OK/Cancel host. The second also starts manageNotifications before showing a notice with a
 * Short duration.
 */
package com.jetbrains.toolbox.platform.notifications

import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.trl
import fleet.kernel.waitFor
import fleet.kernel.withTransactor
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertNull
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.plus
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** An OK/Cancel notice and its caller's deferred go together: an answer ends the notice, and a notice that goes ends the wait. */
class NotificationHostTest {
  @Test
  fun `an answered OK-Cancel notice goes away`() = runBlocking {
    withTransactor { transactor ->
      val hosts = Job(coroutineContext[Job])
      try {
        // this + hosts places the host coroutines under hosts, so cancelling hosts ends them.
        manageOkCancelNotifications(this + hosts)
        val outcome = CompletableDeferred<NotificationOkCancelOutcome?>()
        // changeNow returns the created notice entity, which lets the test watch for its removal.
        val notice = transactor.changeNow { showOkCancelNotification(trl("Proceed?"), outcome = outcome) }
        // What the notice's OK button does
        outcome.complete(NotificationOkCancelOutcome.Ok)
        // waitFor re-checks the condition against the database until the entity is gone. After 10
        // seconds the timeout fails the test.
        withTimeout(10_000) { waitFor { !notice.exists() } }
      } finally {
        hosts.cancel()
      }
    }
  }

  @Test
  fun `an OK-Cancel notice that times out gives its caller no outcome`() = runBlocking {
    withTransactor { transactor ->
      val hosts = Job(coroutineContext[Job])
      try {
        manageNotifications(this + hosts, I18n(Locale.ENGLISH))
        manageOkCancelNotifications(this + hosts)
        val outcome = CompletableDeferred<NotificationOkCancelOutcome?>()
        transactor.changeNow { showOkCancelNotification(trl("Proceed?"), duration = NotificationDuration.Short, outcome = outcome) }
        // When the notice goes without an answer, the outcome completes with null rather than Ok
        // or Cancel. The 15-second limit leaves room for the Short duration to run out.
        assertNull(withTimeout(15_000) { outcome.await() })
      } finally {
        hosts.cancel()
      }
    }
  }
}
