package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.toolbox.fus.FusEnums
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
