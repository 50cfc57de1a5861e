package com.jetbrains.toolbox.io

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.Path
import org.koin.dsl.module
import org.koin.dsl.onClose

val fileWatcherModule = module {
    single<FileWatcher>() { FileWatcher() }.onClose {
        it?.close()
    }

    single<FileSystemWatcher>() {
        SafeFileWatcher(get<FileWatcher>(), get<DirectoryWatcherProvider>(), get<CoroutineScope>())
    }

    single<DirectoryWatcherProvider> {
        object : DirectoryWatcherProvider {
            /**
             * One watcher per path, shared by all callers; only read or changed while holding
             * lock.
             */
            val watchers = mutableMapOf<Path, DirectoryWatcher>()
            val lock = Mutex()

            override suspend fun takeWatcher(path: Path): DirectoryWatcher {
                return lock.withLock {
                    watchers.getOrPut(path) {
                        // The callback removes this watcher from the cache if it is still cached.
                        lateinit var created: DirectoryWatcher
                        created = DirectoryWatcher(path, get(), get(), this, { lock.withLock { watchers.remove(path, created) } }, get())
                        created
                    }.also {
                        // Runs for both new and cached watchers, so every takeWatcher call adds
                        // one take on the shared instance.
                        it.take()
                    }
                }
            }

            override suspend fun releaseWatcher(path: Path) {
                lock.withLock {
                    // Does nothing if no watcher is cached for this path.
                    // The last release drops the watcher from the cache at once, so a later take starts a new one.
                    if (watchers[path]?.release() == 0) watchers.remove(path)
                }
            }
        }
    }
}
