package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.gateway.RawInterfaces
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

/**
 * Collects tool processes from the remote environment for the given raw interfaces.
 *
 * Clears the known processes when no raw interfaces are available or when collection fails.
 */
internal class RawInterfacesCollector(
    private val manager: RemoteToolProcessManager
) {
    suspend operator fun invoke(rawInterfaces: RawInterfaces?) {
        when (rawInterfaces) {
            null -> {
                // No raw interfaces to use, emit empty for all processes
                manager._processes.value = emptySet()
            }

            else -> {
                // Any failure leaves the known processes empty rather than stale.
                try {
                    manager.handleRawInterfaces(rawInterfaces)
                } catch (e: Exception) {
                    // If this coroutine was cancelled, ensureActive throws here, so cancellation
                    // is neither logged as a failure nor replaced by an empty process set.
                    currentCoroutineContext().ensureActive()
                    Logger.warn(e, "Failed to collect processes from remote environment")
                    // Emit empty on error
                    manager._processes.value = emptySet()
                }
            }
        }
    }
}
