/*
 * Keeps the connection handles of running thin clients and starts or restarts their processes
 * through the client manager. Creating a handle adds it to a shared list. It also launches a
 * coroutine in the given scope that waits for the handle to close and then removes it. Restarting
 * reuses the same handle with new creation info. Fingerprint lookups search the live list.
 */
package com.jetbrains.toolbox.jbclient.clientLink

import com.jetbrains.toolbox.common.extensions.parseFragment
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.jbclient.JBClientManager
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import org.tinylog.kotlin.Logger

/** Starts each thin client through [clientManager] and forgets its handle once it ends. */
class JBClientConnectionHandleManagerImpl(
    private val clientManager: JBClientManager,
    private val clock: Clock,
    private val processRunner: ProcessRunner,
    private val scope: CoroutineScope,
) : JBClientConnectionHandleManager {
    /**
     * A copy-on-write list, so fingerprint lookups can iterate while the watcher coroutines remove
     * handles.
     */
    private val handles = CopyOnWriteArrayList<JBClientConnectionHandle>()

    override suspend fun createConnectionHandle(info: JBClientCreationInfo): JBClientConnectionHandle {
        val handle = JBClientConnectionHandle(info)
        handles.add(handle)
        // The watcher is launched before the start, so the handle leaves the list even when the
        // start fails or the handle closes at once.
        scope.launch {
            try {
                handle.awaitClose()
            } finally {
                handles.remove(handle)
            }
        }
        start(handle, info)
        return handle
    }

    override suspend fun restartConnectionHandle(handle: JBClientConnectionHandle, info: JBClientCreationInfo) {
        handle.replace(info)
        start(handle, info)
    }

    override fun findConnectionByFingerprint(fingerprint: String?): JBClientConnectionHandle? {
        if (fingerprint == null) return null
        // Reads the "fp" key from the fragment of the handle's current join link; the first
        // matching handle wins.
        return handles.firstOrNull { it.currentJoinLink.parseFragment()["fp"] == fingerprint }
    }

    private suspend fun start(handle: JBClientConnectionHandle, info: JBClientCreationInfo) {
        val process = clientManager.start(info.clientVersion, info.backendConnectionUri)
        // A null process means the client did not start: the handle is told, and no termination
        // watcher is registered.
        if (process == null) {
            handle.failedToStart()
            return
        }
        Logger.info("Client ${info.uid} started at ${clock.now()} (pid ${process.pid()})")
        // Also tells the process runner's own watchers that the client ended.
        processRunner.onProcessTermination(process.pid()) { Logger.info("Client ${info.uid} ended") }
        handle.processStarted(process)
    }
}
