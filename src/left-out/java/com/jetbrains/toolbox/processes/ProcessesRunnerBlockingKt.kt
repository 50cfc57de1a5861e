/*
 * Fills an array-backed ByteBuffer from an InputStream and reports whether any byte arrived. One
 * variant asks only for what available() reports, the other for all free space. Both stop when the
 * buffer is full or a read returns nothing.
 */
@file:JvmName("ProcessesRunnerBlockingKt")

package com.jetbrains.toolbox.processes

import java.io.InputStream
import java.nio.ByteBuffer

fun InputStream.readAvailableByteBuffer(buff: ByteBuffer): ReadResult {
    var totalRead = 0
    while (true) {
        // With available() at 0 the length is 0, read returns 0 and the loop ends at once.
        val read = read(buff.array(), buff.arrayOffset() + buff.position(), minOf(buff.remaining(), available()))
        if (read > 0) {
            totalRead += read
            buff.position(buff.position() + read)
            Thread.yield()
            if (buff.hasRemaining()) {
                continue
            }
        }
        break
    }

    // End of stream (-1) and no data both give NOT_AVAILABLE.
    return if (totalRead > 0)
        ReadResult.NEW_DATA_ARRIVED
    else
        ReadResult.NOT_AVAILABLE
}

fun InputStream.readToEnd(buff: ByteBuffer): ReadResult {
    var totalRead = 0
    while (true) {
        // Asks for all free space, so read may block until data arrives or the stream ends.
        val read = read(buff.array(), buff.arrayOffset() + buff.position(), buff.remaining())
        if (read > 0) {
            totalRead += read
            buff.position(buff.position() + read)
            Thread.yield()
            if (buff.hasRemaining()) {
                continue
            }
        }
        break
    }

    return if (totalRead > 0)
        ReadResult.NEW_DATA_ARRIVED
    else
        ReadResult.NOT_AVAILABLE
}

internal const val BYTES_BUFFER_SIZE = 32 * 1024
internal const val CHAR_BUFFER_SIZE = 16 * 1024
