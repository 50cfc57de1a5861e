package com.jetbrains.toolbox.api.remoteDev.logs

import java.nio.file.Path

/** Collects an environment's logs into one archive. */
interface LogCollector {
    /** The archive of the environment's logs. */
    suspend fun collect(environmentId: String): Path?
}
