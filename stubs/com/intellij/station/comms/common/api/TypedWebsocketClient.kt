// Stand-in for the station comms library, written from the program's calls: one end of a websocket
// carrying JSON messages, [In] received and [Out] sent.
package com.intellij.station.comms.common.api

import kotlinx.coroutines.channels.ReceiveChannel

interface TypedWebsocketClient<In, Out> {
  /** Messages from the peer; the channel closes when the websocket does. */
  val incomingMessages: ReceiveChannel<In>

  val incoming: ReceiveChannel<In> get() = incomingMessages

  suspend fun send(message: Out)

  suspend fun close()
}

/** Runs [block] with this websocket and closes it afterwards, however the block ends. */
suspend inline fun <C : TypedWebsocketClient<*, *>, R> C.use(block: (C) -> R): R =
  try {
    block(this)
  } finally {
    close()
  }
