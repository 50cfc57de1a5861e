/*
 * Reference-counts interest in one directory and keeps a watch root on it while any holder
 * remains. The first take launches a registration coroutine, and the last release launches an
 * unregistration coroutine. If the directory is missing, registration borrows a watcher for the
 * parent through the provider and waits for the directory to appear. One state flow, changed by
 * compare-and-set, settles races between the two coroutines, so a release during registration
 * leaves no root behind.
 */
package com.jetbrains.toolbox.io

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class DirectoryWatcher(
    private val path: Path,
    private val fileSystem: FileSystem,
    private val watcher: FileWatcher,
    private val provider: DirectoryWatcherProvider,
    private val onDestroy: suspend () -> Unit,
    private val coroutineScope: CoroutineScope
) {

    /**
     * Only a change from 0 to 1 starts registration, and only a change from 1 to 0 starts
     * unregistration.
     */
    private val refCounter = AtomicInteger(0)
    /**
     * Shared by the register and unregister coroutines, and also watched by child watchers waiting
     * on this one.
     */
    private val state = MutableStateFlow(State.Init)

    fun take() {
        val count = refCounter.getAndIncrement()
        if (count == 0) {
            register()
        }
        trace("Taken")
    }

    /** Returns the takes left. */
    fun release(): Int {
        val count = refCounter.decrementAndGet()
        if (count == 0) {
            unregister()
        }
        trace("Released")
        return count
    }

    private fun register() = coroutineScope.launch {
        // A release whose unregister ran first leaves nothing to register.
        if (!state.compareAndSet(State.Init, State.Registering)) return@launch
        // Each pass re-checks the directory, because the wait below can also end when the parent's
        // state changes.
        while (true) {
            if (isExistingDirectory(path)) {
                break
            }

            val parent = path.parent
            if (parent == null) {
                Logger.error("Failed to track '$path' directory creation as its parent is null.")
                setState(State.Invalid)
                return@launch
            } else {
                trace("directory doesn't exist, registering tracker for the parent directory '$parent'")
                provider.usingWatcher(parent) { parentWatcher ->
                    // Wait until the directory shows up or this watcher leaves the registering state
                    merge(
                        parentWatcher.watcher.events.filter { it.file == path && isExistingDirectory(path) },
                        parentWatcher.state.filter { it != State.Registering && isExistingDirectory(path) },
                        state.filter { it != State.Registering }
                    ).first()
                }
            }
            // A release during the wait moves the state off Registering, so registration stops
            // without adding a root.
            if (state.value != State.Registering) return@launch
        }
        if (watcher.addWatchRoot(path)) {
            if (state.compareAndSet(State.Registering, State.Registered)) {
                Logger.debug("Added watch root '$path'")
            } else {
                // Released while adding; nobody holds this root any more.
                watcher.removeWatchRoot(path)
            }
        } else {
            setState(State.Invalid)
        }
    }

    private fun unregister() = coroutineScope.launch {
        // Read together with the state change, so the root is removed only if addWatchRoot succeeded.
        val wasRegistered = state.getAndUpdate { State.Unregistering } == State.Registered
        // Runs whether or not the root was ever added.
        onDestroy()
        if (wasRegistered) {
            watcher.removeWatchRoot(path)
            Logger.debug("Removed watch root '$path'")
        }
        setState(State.Unregistered)
    }

    /**
     * Any metadata failure counts as "not a directory", but cancellation is rethrown so the
     * coroutine still stops.
     */
    private fun isExistingDirectory(path: Path) = try {
        fileSystem.metadataOrNull(path)?.isDirectory == true
    } catch (c: CancellationException) {
        throw c
    } catch (t: Throwable) {
        false
    }

    private fun setState(state: State) {
        this.state.value = state
    }

    private fun trace(s: String) = Logger.trace("'$path', ${state.value}, refs=${refCounter.get()}: $s")

    enum class State {
        Init, Registering, Registered, Unregistering, Unregistered, Invalid
    }

}
