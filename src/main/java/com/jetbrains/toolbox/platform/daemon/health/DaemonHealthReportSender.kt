/*
 * Queues daemon health reports and uploads them oldest first through the transport. enqueue
 * appends under a plain lock, while sendPending and clearPending also hold a mutex, so clearing
 * never interleaves with an upload pass. A report leaves the queue on success or a permanent
 * status. No response or a retryable status ends the pass and leaves the report at the head.
 */
package com.jetbrains.toolbox.platform.daemon.health

import com.jetbrains.toolbox.platform.daemon.health.model.DaemonHealthReport
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

internal class DaemonHealthReportSender(
  private val transport: DaemonHealthHttpTransport,
) {
  /**
   * Guards the queue on its own because enqueue is not suspending and never takes sendMutex.
   */
  private val reportsLock = Any()
  private val pendingReports = ArrayDeque<DaemonHealthReport>()
  private val sendMutex = Mutex()

  fun enqueue(reports: List<DaemonHealthReport>) {
    if (reports.isEmpty()) {
      return
    }

    synchronized(reportsLock) {
      pendingReports.addAll(reports)
    }
  }

  suspend fun clearPending() {
    sendMutex.withLock {
      synchronized(reportsLock) {
        pendingReports.clear()
      }
    }
  }

  suspend fun sendPending(canSend: () -> Boolean) {
    sendMutex.withLock {
      // canSend is checked again before each upload, so a pass can stop between reports.
      while (canSend()) {
        val report = peek() ?: break
        val status = transport.send(report)

        if (status != null && status.isSuccess()) {
          removeHead()
          continue
        }

        // No response or a retryable status: keep the report queued for a later attempt.
        if (status == null || isRetryableFailure(status)) {
          if (status != null) {
            Logger.warn {
              "Daemon health report upload received a retryable HTTP status: ${status.value}"
            }
          }
          break
        }

        Logger.warn {
          "Daemon health report upload dropped a permanent HTTP status: ${status.value}"
        }
        removeHead()
      }
    }
  }

  private fun peek(): DaemonHealthReport? = synchronized(reportsLock) {
    pendingReports.firstOrNull()
  }

  private fun removeHead(): DaemonHealthReport = synchronized(reportsLock) {
    pendingReports.removeFirst()
  }

  /**
   * For example, 408, 429 and 503 are retried later, while 400 or 404 is dropped.
   */
  private fun isRetryableFailure(status: HttpStatusCode): Boolean =
    status == HttpStatusCode.RequestTimeout || status == HttpStatusCode.TooManyRequests || status.value in 500..599
}
