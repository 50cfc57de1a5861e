package com.jetbrains.toolbox.gateway.impl

/**
 * Notifies the manager that a process has finished.
 */
private class ProcessFinishedNotifier(
    private val manager: RemoteToolProcessManager,
    private val remoteToolProcess: RemoteToolProcessManager.Companion.RemoteToolProcess
) {
    /**
     * Delegates straight to the manager; this class keeps no state of its own.
     */
    suspend operator fun invoke() {
        manager.notifyProcessFinished(remoteToolProcess)
    }
}
