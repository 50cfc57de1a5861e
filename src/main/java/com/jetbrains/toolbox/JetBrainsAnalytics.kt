/*
 * Declares the statistics surface: it enables the event log and forces a send, and it records
 * settings, tool, user and region states through the exposed FeatureUsageLogger.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

interface JetBrainsAnalytics {
    val logFile: Path
    suspend fun flushEventLogFile()
    val enabled: Boolean
    suspend fun enable(enabled: Boolean)
    suspend fun forceSend()
    val logger: FeatureUsageLogger
    /**
     * When initial is true, the implementation logs every settings field, not only the changed
     * ones.
     */
    fun addSettingsStates(settings: SelfSettings, oldSettings: SelfSettings, initial: Boolean = false)
    suspend fun addToolStatuses(instances: Map<ChannelId, ToolInstance>)
    fun addUserStates(accounts: AccountManager)
    fun addRegionState(region: UIRegion)
}
