package com.jetbrains.toolbox.rpc

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** Bytes sent to and received from the agent so far. */
data class TransportStatistics(val bytesReceived: Long = 0, val bytesSent: Long = 0)

/** Counts what is read from [input] into [stats]. */
class StatsInputStream(input: InputStream, private val stats: MutableStateFlow<TransportStatistics>) : FilterInputStream(input) {
    override fun read(): Int = super.read().also { if (it >= 0) count(1) }
    override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { if (it > 0) count(it.toLong()) }
    private fun count(n: Long) = stats.update { it.copy(bytesReceived = it.bytesReceived + n) }
}

/** Counts what is written to [output] into [stats]. */
class StatsOutputStream(output: OutputStream, private val stats: MutableStateFlow<TransportStatistics>) : FilterOutputStream(output) {
    override fun write(b: Int) { out.write(b); count(1) }
    override fun write(b: ByteArray, off: Int, len: Int) { out.write(b, off, len); count(len.toLong()) }
    private fun count(n: Long) = stats.update { it.copy(bytesSent = it.bytesSent + n) }
}

/** The line-based streams to one agent (or one client, on the agent's side); [address] names it in logs. */
class RemoteToolboxProcess(
    val address: String,
    input: InputStream,
    output: OutputStream,
    val transportStats: StateFlow<TransportStatistics>,
) {
    val reader: BufferedReader = input.bufferedReader(Charsets.UTF_8)
    val writer: BufferedWriter = output.bufferedWriter(Charsets.UTF_8)
}
