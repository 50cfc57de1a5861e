package com.jetbrains.app.daemon.ssh.deploy

import java.io.FilterInputStream
import java.io.InputStream

/**
 * Passes [inputStream] through and tells [progressNotifier] the number of bytes read so far each time another
 * [progressNotificationStep] bytes have gone by, and once more at the end of the stream.
 */
class ProgressInputStream(
    inputStream: InputStream,
    private val progressNotificationStep: Long,
    private val progressNotifier: Listener,
) : FilterInputStream(inputStream) {
    fun interface Listener {
        fun onProgress(bytesRead: Long)
    }

    private var bytesRead = 0L
    private var lastNotified = 0L

    override fun read(): Int = super.read().also { if (it == -1) finished() else advance(1) }

    override fun read(b: ByteArray, off: Int, len: Int): Int =
        super.read(b, off, len).also { if (it == -1) finished() else advance(it.toLong()) }

    private fun advance(count: Long) {
        bytesRead += count
        if (bytesRead - lastNotified >= progressNotificationStep) notify(bytesRead)
    }

    private fun finished() {
        if (lastNotified != bytesRead) notify(bytesRead)
    }

    private fun notify(value: Long) {
        lastNotified = value
        progressNotifier.onProgress(value)
    }
}
