/*
 * Watches freeze report entities and, for each one whose tool the problem-info service knows,
 * shows a freeze dialog window that stays open while that report exists. When the report goes
 * away, its coroutine is cancelled and the dialog's window entity is deleted in a transaction that
 * cannot itself be cancelled. The dialog's buttons call the private helpers, each of which
 * launches a coroutine on the shared scope to restart, force quit, report an issue, dump threads
 * or open settings. The attach-diagnostics toggle is one Compose state shared by the dialog and
 * the submit action.
 */
package com.jetbrains.toolbox.ui.freezedetect

import androidx.compose.runtime.mutableStateOf
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.platform.image.internal.getImage
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.troubleshooting.DiagnosticDataService
import com.jetbrains.toolbox.tools.troubleshooting.FreezeReportDialogProperties
import com.jetbrains.toolbox.tools.troubleshooting.ProblemInfoService
import com.jetbrains.toolbox.tools.troubleshooting.ToolsOperationsService
import com.jetbrains.toolbox.tools.troubleshooting.YoutrackReportService
import com.jetbrains.toolbox.tools.troubleshooting.entities.FreezeReportEntity
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.window.ComposeWindowManager
import com.jetbrains.toolbox.ui.window.TrayWidget
import com.jetbrains.toolbox.ui.window.WindowEntity
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.transactor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.Path

class FreezeDetectorNotifier(
  private val coroutineScope: CoroutineScope,
  private val windowManager: ComposeWindowManager,
  private val osIntegrationManager: OSIntegrationManager,
  private val infoService: ProblemInfoService,
  private val diagnosticDataService: DiagnosticDataService,
  private val youtrackReportService: YoutrackReportService,
  private val toolOperationsService: ToolsOperationsService,
  private val trayWidget: TrayWidget,
) {

  /**
   * Each call starts another watcher, so calling this twice would show two dialogs per report.
   */
  fun run() {
    coroutineScope.launch {
      val freezeReports = each(FreezeReportEntity)
      freezeReports.launchOnEach { report ->
        // A tool the services no longer know gets no dialog.
        val info = infoService.getToolInfo(report.channelId) ?: return@launchOnEach
        val dialog = showFreezeDialog(report.pid, report.channelId, info)
        try {
          // Suspends here so the dialog lives exactly as long as this per-report job.
          awaitCancellation()
        }
        finally {
          // the dialog entity must be removed even when the report is gone and this job is cancelled
          withContext(NonCancellable) {
            transactor().changeAsync {
              delete(dialog)
            }
          }
        }
      }
    }
  }

  private suspend fun showFreezeDialog(
    pid: Pid,
    channelId: ChannelId,
    info: ProblemInfoService.ToolInfo,
  ): WindowEntity {
    // Resolved once when the dialog opens; if it is null, the show-logs button does nothing.
    val unzippedLogs: Path? = diagnosticDataService.getLogsPath(channelId)
    val dialogProperties = FreezeReportDialogProperties.instance()
    // Seeded from the stored dialog properties; the dialog can change it, and the submit action
    // reads its value only at click time.
    val attachDiagnosticData = mutableStateOf(dialogProperties.attachDiagnostics)
    return windowManager.showFreezeDialog(
      dialogProperties,
      info.icon?.getImage(),
      info.name,
      info.version,
      info.buildNumber,
      pid.value.toString(),
      attachDiagnosticData,
      submitReportAction = { submitYtIssue(channelId, pid, info.productCode, attachDiagnosticData.value) },
      restartAction = { restart(pid, channelId) },
      forceQuitAction = { shutdown(pid) },
      showLogsAction = {
        unzippedLogs?.let { logsPath ->
          osIntegrationManager.openPath(logsPath)
        }
      },
      collectThreadDumpAction = { collectThreadDump(pid) },
      navigateToSettingsAction = { showTroubleshootingSetting() },
    )
  }

  /**
   * Every button helper returns right away after launching on the shared scope, so the work
   * outlives the click handler but dies with the scope.
   */
  private fun showTroubleshootingSetting() = coroutineScope.launch {
    trayWidget.showTrayWidget(Screen.Settings(initialHighlightedField = FormFields.Troubleshooting))
  }

  private fun restart(pid: Pid, channelId: ChannelId) = coroutineScope.launch {
    toolOperationsService.restartTool(pid, channelId)
  }

  private fun shutdown(pid: Pid) = coroutineScope.launch {
    toolOperationsService.shutdownTool(pid)
  }

  private fun submitYtIssue(
    channelId: ChannelId,
    pid: Pid,
    productCode: String?,
    attachDiagnosticData: Boolean,
  ) = coroutineScope.launch {
    // The diagnostic data is uploaded first, so the new issue can link to it.
    val diagnosticsUrl = if (attachDiagnosticData) diagnosticDataService.collectAndUploadDiagnosticData(channelId, pid) else null
    // The URL is null when the user left diagnostics unchecked, so the issue is filed without it.
    youtrackReportService.reportIssue(productCode, diagnosticsUrl)
  }

  private fun collectThreadDump(pid: Pid) = coroutineScope.launch {
    // When no dump file is produced, nothing is opened.
    diagnosticDataService.collectThreadDump(pid)?.let { dump ->
      osIntegrationManager.openPath(dump)
    }
  }
}
