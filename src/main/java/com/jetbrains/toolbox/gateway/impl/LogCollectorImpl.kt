package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.api.remoteDev.logs.LogCollector
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import java.nio.file.Path

/** A plugin's log collection: the archive of all logs of one of its environments. */
internal class LogCollectorImpl(
    private val providerId: DevEnvironmentProviderId,
    private val remoteLogCollector: RemoteDevLogArchiveCollector,
) : LogCollector {
    override suspend fun collect(environmentId: String): Path? =
        remoteLogCollector.collectAllLogs(DevEnvironmentId(providerId, environmentId), null)?.let { Path.of(it.toString()) }
}
