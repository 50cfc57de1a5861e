@file:JvmName("DirectoryWatcherProviderKt")

package com.jetbrains.toolbox.io

import okio.Path
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
suspend fun DirectoryWatcherProvider.usingWatcher(
    path: Path,
    block: suspend (directoryWatcher: DirectoryWatcher) -> Unit
) {
    val watcher = takeWatcher(path)
    // releaseWatcher runs even when block throws, keeping take and release paired.
    try {
        block(watcher)
    } finally {
        releaseWatcher(path)
    }
}
