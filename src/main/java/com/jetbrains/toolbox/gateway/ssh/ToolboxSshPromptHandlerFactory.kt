/*
 * Hands out one prompt handler per environment id, built on the first request from the shared
 * manager, dialog manager and password store, then reused for every later request with that id.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.manager.DialogManager
import java.util.concurrent.ConcurrentHashMap

/** One prompt handler per environment, so its dialogs and remembered passwords stay with that environment. */
class ToolboxSshPromptHandlerFactory(
    private val devEnvironmentManager: DevEnvironmentManager,
    private val dialogManager: DialogManager,
    private val sshPasswordStore: SshPasswordStore,
) {
    private val handlers = ConcurrentHashMap<DevEnvironmentId, ToolboxSshPromptHandlerImpl>()

    /**
     * computeIfAbsent builds a handler at most once per id even when threads ask at the same
     * moment, and this class never removes one.
     */
    fun getOrCreate(devEnvironmentId: DevEnvironmentId): ToolboxSshPromptHandlerImpl =
        handlers.computeIfAbsent(devEnvironmentId) {
            ToolboxSshPromptHandlerImpl(it, devEnvironmentManager, dialogManager, sshPasswordStore)
        }
}
