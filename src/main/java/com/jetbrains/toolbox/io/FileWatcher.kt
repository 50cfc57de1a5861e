/*
 * Turns WatchService notifications for registered directories into FileSystemWatcher events on a
 * shared flow. A daemon thread started at construction blocks on the service, maps each signalled
 * key back to its root through the synchronized watchRoots map, and emits events resolved against
 * that root. addWatchRoot registers a directory and stores its key, removeWatchRoot cancels a
 * root's keys, and close ends the thread.
 */
package com.jetbrains.toolbox.io

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okio.Path
import org.tinylog.kotlin.Logger

class FileWatcher : AutoCloseable {
    /**
     * tryEmit never suspends, so once 16 events wait for a slow collector further events are
     * dropped, and events emitted with no collector are discarded.
     */
    private val _events: MutableSharedFlow<FileSystemWatcher.Event> = MutableSharedFlow(extraBufferCapacity = 16)
    val events: SharedFlow<FileSystemWatcher.Event> = _events.asSharedFlow()

    private val watchRoots = mutableMapOf<WatchKey, Path>()
    private val watchService = FileSystems.getDefault().newWatchService()

    init {
        thread(start = true, isDaemon = true) {
            try {
                while (true) {
                    val watchKey = watchService.take()
                    // Unknown keys are skipped without reset, so they are not queued again. A key signalled while its
                    // root is being added is looked up once addWatchRoot has stored it.
                    val basePath = synchronized(watchRoots) { watchRoots[watchKey] } ?: continue

                    watchKey.pollEvents().forEach { event ->
                        val watchPath = event.context() as? java.nio.file.Path
                        // Events without a path context, such as OVERFLOW, mark the whole root
                        // DIRTY.
                        if (watchPath == null) {
                            _events.tryEmit(FileSystemWatcher.Event(FileSystemWatcher.EventType.DIRTY, basePath))
                            return@forEach
                        }
                        val type = when (event.kind()) {
                            StandardWatchEventKinds.ENTRY_CREATE -> FileSystemWatcher.EventType.CREATE
                            StandardWatchEventKinds.ENTRY_MODIFY -> FileSystemWatcher.EventType.CHANGE
                            StandardWatchEventKinds.ENTRY_DELETE -> FileSystemWatcher.EventType.DELETE
                            else -> FileSystemWatcher.EventType.DIRTY
                        }
                        // For root /a and created entry b.txt this emits CREATE for /a/b.txt.
                        _events.tryEmit(FileSystemWatcher.Event(type, basePath / watchPath.fileName.toString()))
                    }

                    // Without reset the key is never queued again; on a cancelled or invalid key
                    // reset has no effect.
                    watchKey.reset()
                }
            } catch (e: ClosedWatchServiceException) {
                // the watch service was closed, so the watcher thread ends quietly
            } catch (e: InterruptedException) {
                Logger.warn("Stopping file system watcher")
            }
        }
    }

    fun addWatchRoot(root: Path): Boolean {
        try {
            synchronized(watchRoots) {
                val watchKey = root.toNioPath().register(
                    watchService,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.ENTRY_DELETE
                )

                // Registering the same directory again yields the same key, so the entry is
                // overwritten rather than duplicated.
                watchRoots[watchKey] = root
            }
            return true
        } catch (e: Throwable) {
            Logger.error("Failed to register watch root '$root'")
        }

        return false
    }

    fun removeWatchRoot(root: Path) {
        // The matching keys are copied under the lock so cancel runs outside it.
        val watchedRoots = synchronized(watchRoots) { watchRoots.filterValues { it == root } }
        watchedRoots.keys.forEach {
            try {
                it.cancel()
            } catch (e: Throwable) {
                Logger.error("Failed to unregister watch root '$root'")
            }
        }
    }

    override fun close() {
        // Closing makes take throw ClosedWatchServiceException, which ends the watcher thread.
        watchService.close()
    }
}
