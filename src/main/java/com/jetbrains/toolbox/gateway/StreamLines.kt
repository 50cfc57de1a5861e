package com.jetbrains.toolbox.gateway

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.flow.Flow

/** The lines of a process stream as a channel, read in this scope until the stream ends. */
fun CoroutineScope.readStreamByLine(lines: Flow<String>): ReceiveChannel<String> = produce(capacity = Channel.UNLIMITED) {
    lines.collect { send(it) }
}
