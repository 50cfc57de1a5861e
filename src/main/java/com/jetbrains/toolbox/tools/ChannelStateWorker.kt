package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.State
import kotlin.reflect.KClass

/**
 * Does the work of one channel state (download, unpack, install...) and answers with the event
 * that moves the machine on; null leaves the state as it is.
 */
interface ChannelStateWorker<T : State> {
  val state: KClass<T>

  suspend fun handle(state: T): ChannelEvent?
}
