/*
 * Turns the indexing callbacks for one project into log lines, progress writes to the project's
 * IndexingEntity, and user notifications. Progress is written asynchronously through the coroutine
 * scope, so the logged "last reported" value may still show an earlier update. Finishing shows a
 * success notification. Warnings and errors show notifications unless their cause is a
 * CancellationException. Every cancellation shows a warning.
 */
package com.jetbrains.toolbox.embark

import ai.grazie.code.indexing.model.client.IndexingProgressListener
import com.jetbrains.toolbox.tools.model.ProjectId
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import java.util.concurrent.CancellationException

class IndexingProgressListenerImpl(
  private val coroutineScope: CoroutineScope,
  private val notifications: EmbArkNotifications,
  private val indexingEntity: IndexingEntity,
  private val projectId: ProjectId,
  private val projectName: String,
) : IndexingProgressListener {
  override fun onProgressUpdate(newProgress: Int) {
    Logger.trace(
      "Indexing progress " +
      "$projectId: $newProgress% (last reported: ${indexingEntity.progress}%)"
    )
    // Each update runs as its own coroutine with its own change block, so this callback does not
    // wait for the write.
    coroutineScope.launch {
      change { indexingEntity.updateIndexingProgress(this, newProgress) }
    }
  }

  override fun onIndexingFinished(totalClusters: Int, processedNewClusters: Int) {
    Logger.trace("Finished indexing $projectId")
    notifications.showSuccessNotification("Finished indexing $projectName")
  }

  override fun onWarning(warning: Throwable) {
    // Warnings caused by cancellation are not reported.
    if (warning.cause !is CancellationException) {
      // The string template turns a null message into the text "null".
      val message = "${warning.message}"
      Logger.warn("Indexing warning $projectId: $message")
      notifications.showWarningNotification(
        "Warning while indexing project $projectName: $message"
      )
    }
  }

  override fun onError(error: Throwable) {
    // Errors caused by cancellation are not reported.
    if (error.cause !is CancellationException) {
      // Reports the cause's message, or the error's own when there is no cause; with neither it
      // shows "(no message)".
      val message = error.cause?.let { cause -> "${cause.message}" } ?: error.message ?: "(no message)"
      Logger.error("Indexing error $projectId: $message")
      notifications.showErrorNotification(
        "Error while indexing project $projectName: $message"
      )
    }
  }

  override fun onCancelled(e: Throwable) {
    // A cause with the message "disk full" gives "Cause: disk full."; with no cause the text is
    // empty.
    val message = e.cause?.let { cause -> "Cause: ${cause.message}." } ?: ""
    Logger.warn("Indexing cancelled $projectId: $message")
    notifications.showWarningNotification("Cancelled indexing of project $projectName. $message")
  }
}
