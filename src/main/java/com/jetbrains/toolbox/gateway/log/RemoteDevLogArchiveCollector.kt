package com.jetbrains.toolbox.gateway.log

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import okio.Path

/**
 * A null result means no archive path was returned; callers must handle it.
 */
interface RemoteDevLogArchiveCollector {
  /**
   * Collects the logs of an environment into an archive.
   * @param id environment id
   * @param name environment name
   * @param allLogs whether to collect all logs
   * @return the file path to the archive
   */
  suspend fun collectAllLogs(id: DevEnvironmentId, name: String?, allLogs: Boolean = true): Path?
}
