package com.jetbrains.toolbox.gateway

/**
 * Tells environments whether they are seen: shown in a list, opened, or serving a backend connection. Each
 * notification that returns [AutoCloseable] lasts until it is closed.
 */
interface EnvironmentVisibilityManager {
    fun notifyVisibleStatus(devEnvironmentId: DevEnvironmentId): AutoCloseable
    /** The environment whose page is open; null when none is. */
    fun notifyEnvironmentOpened(id: DevEnvironmentId?)
    fun notifyBackendConnection(id: DevEnvironmentId): AutoCloseable
}
