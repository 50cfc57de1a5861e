/*
 * Pumps one stream of a process into a text callback until the process stops or the thread is
 * interrupted. Bytes are polled into a reused buffer and decoded. After a run of empty polls the
 * decoder is forced. Remaining bytes are drained once the process exits.
 */
package com.jetbrains.toolbox.processes

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

private class ReadThreadAction(private val charset: Charset, private val callback: (String) -> Unit, private val processStream: (Process) -> InputStream, private val process: Process) : () -> Unit {
    override fun invoke() {
        val decoder = ProcessOutputDecoder(charset, CharBuffer.allocate(CHAR_BUFFER_SIZE), callback)
        val byteBuffer = ByteBuffer.allocate(BYTES_BUFFER_SIZE)
        // Counts consecutive empty polls; new data resets it, and six in a row (about 600 ms while
        // the process lives) trigger force below and a reset.
        var waitingPeriodsNumber = 0
        processStream(process).use {
            try {
                while (process.isAlive && !Thread.currentThread().isInterrupted) {
                    when (it.readAvailableByteBuffer(byteBuffer)) {
                        ReadResult.NEW_DATA_ARRIVED -> {
                            waitingPeriodsNumber = 0
                            decoder.decode(byteBuffer)
                        }
                        ReadResult.NOT_AVAILABLE -> {
                            waitingPeriodsNumber++
                            process.waitFor(100, TimeUnit.MILLISECONDS)
                        }
                    }
                    if (waitingPeriodsNumber > 5) {
                        waitingPeriodsNumber = 0
                        decoder.force()
                    }
                }
                // Drain whatever output is still buffered after the process has stopped
                while (true) {
                    if (it.readAvailableByteBuffer(byteBuffer) != ReadResult.NEW_DATA_ARRIVED) break
                    decoder.decode(byteBuffer)
                }
            } finally {
                // Runs even if reading throws, so the decoder always gets its final end call.
                decoder.end(byteBuffer)
            }
        }
    }
}
