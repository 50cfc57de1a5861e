/*
 * Backs the About page of local settings with a fixed version summary and click handlers that
 * record usage counters through statisticsManager.logger. Showing logs opens the log file path
 * right away. Collecting logs runs on an IO coroutine in the injected scope and then either opens
 * the collected path or shows a failure snackbar. The link handlers only record statistics.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.LocalLogCollector
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.viewmodel.settings.AppVersionState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
internal class LocalAboutSettingsViewModel(
    private val statisticsManager: StatisticsManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val localLogCollector: LocalLogCollector,
    private val snackbarManager: SnackbarManager,
    private val scope: CoroutineScope
) : SettingsViewModel.About {
    /**
     * Built once at construction, so the text holds the values read when the view model was
     * created; the third field joins the full name and version, OS name and version, and CPU
     * architecture with ", ".
     */
    override val state: AppVersionState = AppVersionState(
        Build.buildNumber.value,
        Build.buildDate,
        "${Build.applicationFullNameVersion}, ${Os.currentNameAndVersion}, ${CpuArch.current.archName}"
    )

    override fun onLinkClick(type: String) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
            action = FusEnums.UIAction.OPEN
            generator = FusEnums.UIGenerator.MOUSE
            tool = WellKnownApplications.toolbox
            // The caller-supplied type is recorded as-is, so one counter can tell apart which link
            // was clicked.
            linkType = type
        }
    }

    override fun onShowLogFilesClick() {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.LOG
            generator = FusEnums.UIGenerator.MOUSE
        }
        osIntegrationManager.openPath(osIntegrationManager.logFile)
    }

    /**
     * The statistic is logged before the coroutine starts; the returned Job lets callers wait for
     * or cancel the collection.
     */
    override fun onCollectLogFilesClick(): Job {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.LOG
            generator = FusEnums.UIGenerator.MOUSE
        }

        return scope.launch(Dispatchers.IO) {
            // Any Exception is logged and turned into null, so a failed collection reaches the
            // snackbar branch instead of ending the coroutine with an error.
            val result = try {
                localLogCollector.collectLocalLogs()
            } catch (ex: Exception) {
                Logger.warn(ex, "Failed to collect local logs")
                null
            }

            if (result != null) {
                osIntegrationManager.openPath(result)
            } else {
                snackbarManager.showSnackbar(snackbarManager.failedToCollectLogs())
            }
        }
    }

    override fun onThirdPartyLinkClick() {
        statisticsManager.logger.log(
            Fus.Counters.UI.thirdPartySoftware,
            FusEnums.UIAction.OPEN,
            FusEnums.UIGenerator.MOUSE
        )
    }
}
