package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.SettingsStorage
import okio.FileSystem
import okio.Path

/** Statistics that keep the recorded events in [events]; the settings sections log through it. */
class RecordingStatistics : StatisticsManager {
    val events = mutableListOf<LogEvent>()
    override val logger = FeatureUsageLogger(1, "session", "build", 0) { events += it }
    override suspend fun openTool(defaultEventSource: FusEnums.UIGenerator, toolType: FusEnums.ToolType, openTool: suspend () -> Unit, onToolLaunched: () -> Unit) = error("not used")
    override fun mainMenuItemClicked(item: FusEnums.MainMenuItems) = error("not used")
    override fun projectOpenedFromRecents(windowId: String?) = error("not used")
    override fun sendUIButtonClicked(generator: FusEnums.UIGenerator, element: FusEnums.UIElement) = error("not used")
    override suspend fun openEventLog() = error("not used")
    override suspend fun forcedDumpJBAnalytics() = error("not used")
    override fun scheduleStateCollectionTask(collect: suspend () -> Unit) = error("not used")
}

/** The settings as the program keeps them in [path]; a second call reads the file afresh, as after a restart. */
fun settingsAt(path: Path) = SettingsManagerImpl(SettingsStorage(path, FileSystem.SYSTEM))

/** The OS side as the settings screens use it: the paths they open are kept in [opened]. */
class RecordingOsIntegration(override val logFile: Path) : OSIntegrationManager {
    val opened = mutableListOf<Path>()
    override val installationPath get() = error("not used")
    override val applicationExecutable get() = error("not used")
    override val fileManagerName = "Files"
    override fun openPath(path: Path) { opened += path }
    override fun editFile(path: Path) = error("not used")
    override fun addLocationToPath(location: Path) = error("not used")
    override fun runToolboxApp() = error("not used")
    override fun toolLogFileExists(logsDirectory: Path, logName: String) = error("not used")
    override fun locateToolLogFile(logsDirectory: Path, logName: String) = error("not used")
}
