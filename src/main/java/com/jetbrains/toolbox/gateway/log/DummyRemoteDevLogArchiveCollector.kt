package com.jetbrains.toolbox.gateway.log

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import okio.Path

/** Without remote development there are no environment logs to collect. */
class DummyRemoteDevLogArchiveCollector : RemoteDevLogArchiveCollector {
    override suspend fun collectAllLogs(id: DevEnvironmentId, name: String?, allLogs: Boolean): Path? = null
}
