package com.jetbrains.app.daemon.client

import java.nio.file.Path

/** Unpacks the daemon that ships with the application into [target]. */
interface DaemonExtractor {
    suspend fun extractTo(target: Path)
}
