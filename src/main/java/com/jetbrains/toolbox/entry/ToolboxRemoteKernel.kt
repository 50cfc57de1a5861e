package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.frontend.ToolboxRhizomeRemoteKernelRpc
import fleet.kernel.rebase.RemoteKernel
import kotlinx.coroutines.CoroutineScope

/** The main process's kernel that the UI process's kernel follows, reached through [rpc] while [scope] lives. */
class ToolboxRemoteKernel(val rpc: ToolboxRhizomeRemoteKernelRpc, val scope: CoroutineScope) : RemoteKernel
