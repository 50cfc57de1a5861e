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
