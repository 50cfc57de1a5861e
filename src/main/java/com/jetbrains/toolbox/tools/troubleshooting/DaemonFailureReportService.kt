package com.jetbrains.toolbox.tools.troubleshooting

import com.jetbrains.toolbox.LocalLogCollector
import com.jetbrains.toolbox.platform.daemon.diagnostics.DaemonFailureDiagnostics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * "Share logs" of the daemon-failure notification: the failure goes into the program's log, the
 * logs (the daemon's included) are zipped and uploaded, and a new issue opens in the browser with
 * the upload's link.
 */
class DaemonFailureReportService(
  private val localLogCollector: LocalLogCollector,
  private val uploadFileService: UploadFileService,
  private val youtrackReportService: YoutrackReportService,
  private val fileSystem: FileSystem,
  private val coroutineScope: CoroutineScope,
) {
  fun reportDaemonFailure(diagnostics: DaemonFailureDiagnostics) {
    coroutineScope.launch(Dispatchers.IO) {
      Logger.warn { "Daemon failure reported by the user: $diagnostics" }
      val archive = localLogCollector.collectLocalLogs()
      try {
        val url = uploadFileService.uploadFile(archive)
        youtrackReportService.reportIssue(null, url.toString())
      }
      catch (e: Exception) {
        Logger.error(e) { "Cannot upload the logs of the daemon failure" }
      }
      finally {
        archive.parent?.let { fileSystem.deleteRecursively(it) }
      }
    }
  }
}
