package com.jetbrains.toolbox.gateway

/** Without remote development no environment is watched, so the notifications change nothing. */
class DummyEnvironmentVisibilityManager : EnvironmentVisibilityManager {
    override fun notifyVisibleStatus(devEnvironmentId: DevEnvironmentId): AutoCloseable = AutoCloseable {}

    override fun notifyEnvironmentOpened(id: DevEnvironmentId?) {}

    override fun notifyBackendConnection(id: DevEnvironmentId): AutoCloseable = AutoCloseable {}
}
