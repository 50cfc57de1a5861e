package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.AvailableVersions
import com.jetbrains.toolbox.tools.model.AvailableVersions.Version
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the matching [Version] for each [AvailableVersions] seen (picks a version by
 * [versionName] if given, otherwise by [qualityName]); nothing is emitted when no version matches.
 */
internal class RemoteDevCommandExecutorVersionFilter(
    private val collector: FlowCollector<Version>,
    private val versionName: String?,
    private val qualityName: String?,
) : FlowCollector<AvailableVersions?> {
    override suspend fun emit(value: AvailableVersions?) {
        (if (versionName != null) {
            // A set versionName takes precedence, and qualityName is then ignored.
            value?.versions?.find { it.versionName == versionName }
        } else {
            // A null qualityName matches only versions with a null qualityName; a null value or
            // null versions list emits nothing.
            value?.versions?.find { it.qualityName == qualityName }
        })?.let { collector.emit(it) }
    }
}
