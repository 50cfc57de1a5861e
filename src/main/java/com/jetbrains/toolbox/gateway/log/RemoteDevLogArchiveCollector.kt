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
   * @param name the remote channel whose tool logs to add, or null for the environment's logs only
   * @param allLogs whether to show the archive once written
   * @return the file path to the archive
   */
  suspend fun collectAllLogs(id: DevEnvironmentId, name: String?, allLogs: Boolean = true): Path?
}
