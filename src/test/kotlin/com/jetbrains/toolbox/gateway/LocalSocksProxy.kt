/*
 * Accepts connections on a loopback port in a daemon thread and serves each client on a daemon
 * thread of its own. For each client it runs a minimal SOCKS5 handshake without authentication,
 * then a CONNECT to the requested address, then a two-way byte copy. Closing the server socket
 * makes accept fail, which ends the accept loop.
 */
package com.jetbrains.toolbox.gateway

import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/** A SOCKS5 proxy on a local port that connects where it is asked: what `ssh -D` opens on this machine. */
class LocalSocksProxy : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true) {
            while (true) {
                // A failed accept, as after close, ends the loop. Failures while serving one
                // client are swallowed, so other clients keep working.
                val client = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { serve(client) } }
            }
        }
    }

    private fun serve(client: Socket) = client.use {
        val input = DataInputStream(client.getInputStream())
        val output = client.getOutputStream()
        input.readByte(); input.readFully(ByteArray(input.readUnsignedByte()))  // version, offered methods
        output.write(byteArrayOf(5, 0))                                        // no authentication
        val request = ByteArray(4).also(input::readFully)                      // version, CONNECT, reserved, address type
        // Address type 1 reads 4 IPv4 bytes and type 4 reads 16 IPv6 bytes. Any other type is read
        // as a length-prefixed host name and resolved.
        val host = when (request[3].toInt()) {
            1 -> InetAddress.getByAddress(ByteArray(4).also(input::readFully))
            4 -> InetAddress.getByAddress(ByteArray(16).also(input::readFully))
            else -> InetAddress.getByName(String(ByteArray(input.readUnsignedByte()).also(input::readFully)))
        }
        // The target port follows the address as a big-endian unsigned 16-bit value.
        Socket(host, input.readUnsignedShort()).use { target ->
            output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            // One thread copies target to client while this one copies client to target.
            // shutdownOutput passes the client's end of stream on to the target, and join waits
            // for the target's side before both sockets close.
            val back = thread(isDaemon = true) { runCatching { target.getInputStream().copyTo(output) } }
            runCatching { input.copyTo(target.getOutputStream()); target.shutdownOutput() }
            back.join()
        }
    }

    override fun close() = server.close()
}
