/*
 * Tracks three visibility signals per development environment and pushes them together to that
 * environment: active status handles, active backend-connection handles, and whether it is the one
 * currently opened. notifyVisibleStatus and notifyBackendConnection register a handle in a per-id
 * set and return it. Closing the handle takes it out of the set. Every registration, close or
 * change of the opened environment calls refreshEnvironmentVisibility, which reads the sets and
 * the opened id under a lock and calls setVisibility.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import org.tinylog.kotlin.Logger
import org.jetbrains.annotations.TestOnly
import org.jetbrains.annotations.VisibleForTesting

class EnvironmentVisibilityManagerImpl(
    private val devEnvironmentManager: DevEnvironmentManager
) : EnvironmentVisibilityManager {

    /**
     * At most one environment is opened at a time; null means none.
     */
    private val currentlyOpenedEnvironment: MutableStateFlow<DevEnvironmentId?> = MutableStateFlow(null)

    /**
     * An id counts as visible while its set is non-empty; sets stay in the map once created, so an
     * emptied set simply reads as false.
     */
    private val statusMap = ConcurrentHashMap<DevEnvironmentId, MutableSet<AutoCloseable>>()
    private val clientMap = ConcurrentHashMap<DevEnvironmentId, MutableSet<AutoCloseable>>()

    override fun notifyVisibleStatus(devEnvironmentId: DevEnvironmentId): AutoCloseable {
        val statusLifetime = statusMap.getOrPut(devEnvironmentId) { ConcurrentHashMap.newKeySet() }
        return createVisibilityLifetime(devEnvironmentId, statusLifetime)
    }

    override fun notifyEnvironmentOpened(id: DevEnvironmentId?) {
        // The old id is read before being overwritten so its refresh sees it as no longer opened;
        // if the same id is passed again it is refreshed twice.
        val oldId = currentlyOpenedEnvironment.value
        currentlyOpenedEnvironment.value = id
        if (oldId != null) {
            refreshEnvironmentVisibility(oldId)
        }

        if (id != null) {
            refreshEnvironmentVisibility(id)
        }
    }

    override fun notifyBackendConnection(id: DevEnvironmentId): AutoCloseable {
        val backendConnectionKey = clientMap.getOrPut(id) { ConcurrentHashMap.newKeySet() }
        return createVisibilityLifetime(id, backendConnectionKey)
    }

    private fun createVisibilityLifetime(
        id: DevEnvironmentId,
        statusLifetime: MutableSet<AutoCloseable>
    ): AutoCloseable {
        // Closing the lifetime removes it from its set and recomputes the visibility
        val lifetime = object : AutoCloseable {
            override fun close() {
                statusLifetime.remove(this)
                refreshEnvironmentVisibility(id)
            }
        }
        // Added before the refresh so the new handle already counts; closing twice just removes
        // nothing and refreshes again.
        statusLifetime += lifetime
        refreshEnvironmentVisibility(id)
        return lifetime
    }

    internal fun refreshEnvironmentVisibility(id: DevEnvironmentId) {
        // Locking on this serializes refreshes, so the reads and setVisibility calls of concurrent
        // refreshes don't interleave.
        synchronized(this) {
            // Example: one open status handle, another environment opened and no backend handle
            // gives setVisibility(true, false, false).
            val isStatusVisible = statusMap[id]?.isNotEmpty() ?: false
            val isContentVisible = currentlyOpenedEnvironment.value == id
            val isBackendConnectionRunning = clientMap[id]?.isNotEmpty() ?: false

            val environment = with(DevEnvironmentManagerExtensions) { devEnvironmentManager.findEnvironment(id) }
            if (environment != null) {
                environment.setVisibility(isStatusVisible, isContentVisible, isBackendConnectionRunning)
            } else {
                // An unknown id is only logged; its registered handles stay in place.
                Logger.warn("Couldn't set the visibility for environment: $id because it doesn't exist")
            }
        }
    }

}

@TestOnly
@VisibleForTesting
fun newEnvironmentVisibilityManagerImpl(
    devEnvironmentManager: DevEnvironmentManager
): EnvironmentVisibilityManager {
    return EnvironmentVisibilityManagerImpl(devEnvironmentManager)
}
