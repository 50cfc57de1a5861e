package com.jetbrains.toolbox.ipc

import java.io.EOFException
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The wire format: each message is a 4-byte big-endian length and that many bytes of UTF-8 JSON.
 * A secondary instance sends one request and reads one response on its own connection.
 */
@Serializable
internal data class IpcRequest(
    val pidOnly: Boolean,
    val hasChanged: Boolean = false,
    val args: List<String> = emptyList(),
)

@Serializable
internal data class IpcResponse(
    val pid: Long,
    val result: Int = 0,
    val output: String = "",
    val error: String = "",
)

internal inline fun <reified T> SocketChannel.writeMessage(message: T) {
    val bytes = Json.encodeToString(message).toByteArray()
    val buffer = ByteBuffer.allocate(4 + bytes.size).putInt(bytes.size).put(bytes).flip()
    while (buffer.hasRemaining()) write(buffer)
}

internal inline fun <reified T> SocketChannel.readMessage(): T {
    val length = readFully(ByteBuffer.allocate(4)).getInt()
    require(length >= 0) { "Bad IPC message length: $length" }
    val bytes = ByteArray(length)
    // Read in chunks of the socket buffer size
    val chunk = ByteBuffer.allocate(IpcInstanceFactory.BUFFER_CAPACITY)
    var offset = 0
    while (offset < length) {
        chunk.clear().limit(minOf(chunk.capacity(), length - offset))
        readFully(chunk)
        chunk.get(bytes, offset, chunk.limit())
        offset += chunk.limit()
    }
    return Json.decodeFromString(bytes.decodeToString())
}

internal fun SocketChannel.readFully(buffer: ByteBuffer): ByteBuffer {
    while (buffer.hasRemaining()) {
        if (read(buffer) < 0) throw EOFException("The IPC connection closed mid-message")
    }
    return buffer.flip()
}
