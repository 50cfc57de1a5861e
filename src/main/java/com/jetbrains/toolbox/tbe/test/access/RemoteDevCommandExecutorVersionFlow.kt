package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.AvailableVersions
import com.jetbrains.toolbox.tools.model.AvailableVersions.Version
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [Flow] of the chosen [Version] from reported [AvailableVersions]. Used during tool
 * installation to resolve which version of a product to install.
 */
internal class RemoteDevCommandExecutorVersionFlow(
    private val upstream: Flow<AvailableVersions?>,
    private val versionName: String?,
    private val qualityName: String?,
) : Flow<Version> {
    /**
     * Each upstream value yields at most one Version; unmatched values are skipped, so
     * `firstOrNull` waits for a later report.
     */
    override suspend fun collect(collector: FlowCollector<Version>) =
        upstream.collect(RemoteDevCommandExecutorVersionFilter(collector, versionName, qualityName))
}
