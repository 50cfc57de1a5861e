package com.jetbrains.toolbox.io

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import okio.Path

/**
 * Watches files through their parent directories. A directory that doesn't exist yet is waited
 * for, and a directory watched for several files is registered once (see [DirectoryWatcher]).
 */
class SafeFileWatcher(
    private val fileWatcher: FileWatcher,
    private val directoryWatcherProvider: DirectoryWatcherProvider,
    private val coroutineScope: CoroutineScope,
) : FileSystemWatcher {
    override val events: SharedFlow<FileSystemWatcher.Event>
        get() = fileWatcher.events

    override fun watch(vararg paths: Path) {
        paths.mapNotNull { it.parent }.forEach { directory ->
            coroutineScope.launch { directoryWatcherProvider.takeWatcher(directory) }
        }
    }

    override fun stopWatching(vararg paths: Path) {
        paths.mapNotNull { it.parent }.forEach { directory ->
            coroutineScope.launch { directoryWatcherProvider.releaseWatcher(directory) }
        }
    }
}
