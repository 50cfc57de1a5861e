package com.jetbrains.toolbox.io

import okio.Path
import org.jetbrains.annotations.VisibleForTesting

/**
 * Callers should pair each takeWatcher with a releaseWatcher for the same directory.
 */
@VisibleForTesting
interface DirectoryWatcherProvider {
    // returns a directory watcher for the given directory
    suspend fun takeWatcher(directory: Path): DirectoryWatcher

    // this method is called when you do not need a directory watcher anymore
    suspend fun releaseWatcher(directory: Path)
}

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
