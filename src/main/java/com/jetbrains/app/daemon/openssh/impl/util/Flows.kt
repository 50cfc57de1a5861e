package com.jetbrains.app.daemon.openssh.impl.util

import java.io.InputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update

/**
 * The lines of [stream], read on a thread of their own from the start. Every collector of [flow] gets all lines
 * from the first one, and the flow completes when the stream ends.
 */
class InputStreamRepeatableFlow(name: String, stream: InputStream) {
    private val lines = MutableStateFlow(Lines(emptyList(), finished = false))

    private data class Lines(val lines: List<String>, val finished: Boolean)

    init {
        thread(name = "ssh $name reader", isDaemon = true) {
            try {
                stream.bufferedReader().useLines { seq -> seq.forEach { line -> lines.update { it.copy(lines = it.lines + line) } } }
            } catch (_: java.io.IOException) {
                // the process went away; what was read stays
            } finally {
                lines.update { it.copy(finished = true) }
            }
        }
    }

    val flow: Flow<String> = flow {
        var sent = 0
        lines.takeWhile { state ->
            while (sent < state.lines.size) emit(state.lines[sent++])
            !state.finished
        }.collect {}
        val last = lines.value
        while (sent < last.lines.size) emit(last.lines[sent++])
    }
}

/** A shared flow that replays its last [replay] values and completes for every collector after [onFinish]. */
class FinishMarkedSharedFlow<T : Any>(replay: Int) {
    private object Finish

    private val shared = MutableSharedFlow<Any>(replay = replay, extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.SUSPEND)

    suspend fun onNext(value: T) = shared.emit(value)

    suspend fun onFinish() = shared.emit(Finish)

    @Suppress("UNCHECKED_CAST")
    val flow: Flow<T> = shared.takeWhile { it !== Finish }.map { it as T }
}
