package com.jetbrains.toolbox.frontend

import kotlinx.rpc.annotations.Rpc

/** The main process's entity database as offered over kRPC to the UI process, which follows it. */
@Rpc
interface ToolboxRhizomeRemoteKernelRpc
