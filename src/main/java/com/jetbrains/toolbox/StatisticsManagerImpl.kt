package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope

/**
 * The program's statistics: events go through [logger] into the analytics event log; states (settings, tools, user)
 * are handed to [jetBrainsAnalytics] as they change. Nothing is recorded or sent while statistics are off in the
 * settings.
 */
class StatisticsManagerImpl(
    private val osIntegrationManager: OSIntegrationManager,
    private val settingsManager: SettingsManager,
    private val diskUsageManager: DiskUsageManager,
    private val accountManager: Lazy<AccountManager>,
    private val toolLauncher: ToolLauncher,
    private val jetBrainsAnalytics: JetBrainsAnalytics,
    private val backgroundTaskScheduler: BackgroundTaskScheduler,
    private val exitTrigger: ExitTrigger,
    private val coroutineScope: CoroutineScope,
) : StatisticsManager {

    override val logger: FeatureUsageLogger get() = jetBrainsAnalytics.logger

    init {
        // Events still in the write buffer go to the log before the program ends.
        exitTrigger.beforeExit { jetBrainsAnalytics.flushEventLogFile() }
        scheduleStateCollectionTask { jetBrainsAnalytics.addUserStates(accountManager.value) }
    }

    override suspend fun openTool(
        defaultEventSource: FusEnums.UIGenerator,
        toolType: FusEnums.ToolType,
        openTool: suspend () -> Unit,
        onToolLaunched: () -> Unit,
    ) {
        logger.logVararg(Fus.Counters.UI.tools) {
            action = FusEnums.UIAction.LAUNCH
            generator = defaultEventSource
            type = toolType
        }
        openTool()
        onToolLaunched()
    }

    override fun mainMenuItemClicked(item: FusEnums.MainMenuItems) {
        logger.logVararg(Fus.Counters.UI.mainMenu) {
            this.item = item
            action = FusEnums.MainMenuActions.CLICK
        }
    }

    override fun projectOpenedFromRecents(windowId: String?) {
        logger.logVararg(Fus.Counters.UI.recents) {
            action = FusEnums.UIAction.LAUNCH
            generator = FusEnums.UIGenerator.MOUSE
            this.windowId = windowId
        }
    }

    override fun sendUIButtonClicked(generator: FusEnums.UIGenerator, element: FusEnums.UIElement) {
        logger.logVararg(Fus.Counters.UI.toolSettings) {
            action = FusEnums.UIAction.OPEN
            this.generator = generator
        }
    }

    override suspend fun openEventLog() {
        jetBrainsAnalytics.flushEventLogFile()
        osIntegrationManager.openPath(jetBrainsAnalytics.logFile)
    }

    override suspend fun forcedDumpJBAnalytics() {
        jetBrainsAnalytics.forceSend()
    }

    /** Records the settings that changed and turns recording on or off with the statistics setting. */
    suspend fun onSettingsChange(settings: SelfSettings, previousSettings: SelfSettings) {
        if (settings.statistics.enabled != previousSettings.statistics.enabled) {
            jetBrainsAnalytics.enable(settings.statistics.enabled)
        }
        jetBrainsAnalytics.addSettingsStates(settings, previousSettings)
    }

    suspend fun reportToolStatuses(tools: Map<ChannelId, ToolInstance>) = jetBrainsAnalytics.addToolStatuses(tools)

    fun reportUserStates(accountManager: AccountManager) = jetBrainsAnalytics.addUserStates(accountManager)

    /** Runs [collect] soon after start and then once per period, to record a state that has no change events. */
    override fun scheduleStateCollectionTask(collect: suspend () -> Unit) {
        backgroundTaskScheduler.runAndSchedule(5.seconds) { collect() }
    }
}
