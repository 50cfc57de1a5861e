/*
 * Models a tool process as an observable state plus a shutdown call, with helpers that pull a pid
 * or channel id out of whichever state carries one.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.os.process.model.Pid
import kotlinx.coroutines.flow.StateFlow

/**
 * A tool's process, from its launch or discovery to its end.
 */
interface ToolProcess {
  val state: StateFlow<ToolProcessState>

  suspend fun shutdown(forced: Boolean)
}

val ToolProcessState.pidOrNull: Pid?
  get() = (this as? ToolProcessState.HasPid)?.pid

/**
 * Any other state gives null.
 */
val ToolProcessState.channelIdOrNull: ChannelId?
  get() = when (this) {
    is ToolProcessState.MaybeHasChannelId -> channelId
    is ToolProcessState.Launching -> channelId
    is ToolProcessState.DiscoveringViaStatus -> channelId
    else -> null
  }

val ToolProcess.isRunning: Boolean
  get() = state.value is ToolProcessState.RunningProcess
