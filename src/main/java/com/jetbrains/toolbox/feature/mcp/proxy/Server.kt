/*
 * Bridges an MCP client on standard input and output to a WebSocket MCP endpoint on localhost.
 * Each side's transport is started and its incoming messages are queued in an unbounded channel.
 * Two child coroutines then forward each queue to the opposite transport. When either child
 * finishes, whether normally or by failure, the launched job is cancelled, which also stops the
 * other direction.
 */
package com.jetbrains.toolbox.feature.mcp.proxy

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.bearerAuth
import io.modelcontextprotocol.kotlin.sdk.client.WebSocketClientTransport
import io.modelcontextprotocol.kotlin.sdk.server.StdioServerTransport
import io.modelcontextprotocol.kotlin.sdk.shared.Transport
import io.modelcontextprotocol.kotlin.sdk.types.JSONRPCMessage

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.io.asSink
import kotlinx.io.asSource
import kotlinx.io.buffered

fun CoroutineScope.serverMain(port: Int = 3324): Job = launch {
    val clientTransport = clientTransport(port)
    val serverTransport = serverTransport()
    val clientMessages = messages("client", clientTransport)
    val serverMessages = messages("server", serverTransport)
    launch {
        relay(clientMessages, serverTransport)
    }.invokeOnCompletion { cancel("client2server completed", it) }
    launch {
        relay(serverMessages, clientTransport)
    }.invokeOnCompletion { cancel("server2client completed", it) }
}

private fun clientTransport(port: Int): Transport {
    // Both variables are optional; when one is unset, its header is simply left out.
    val token = System.getenv("TB_MCP_AUTH_TOKEN")
    val projectId = System.getenv("TB_MCP_PROJECT_ID")
    val client = HttpClient(CIO) {
        install(WebSockets)
        defaultRequest {
            if (token != null) {
                bearerAuth(token)
            }
            if (projectId != null) {
                headers.append("X-Toolbox-Project-Id", projectId)
            }
            headers.append("X-Toolbox-Stdio-Proxy", "")
        }
    }

    return WebSocketClientTransport(client, "ws://localhost:$port/mcp/ws")
}

private fun serverTransport(): Transport {
    val input = System.`in`.asSource().buffered()
    val output = System.out.asSink().buffered()
    return StdioServerTransport(input, output)
}

private suspend fun messages(debugString: String, transport: Transport): ReceiveChannel<JSONRPCMessage> {
    // An unlimited buffer lets the transport's message callback hand off each message without
    // waiting for the relay to keep up.
    val ch = Channel<JSONRPCMessage>(Channel.Factory.UNLIMITED)
    transport.onMessage { message -> ch.send(message) }
    // Closing with a cause makes a receiver that has drained the channel get that exception. The
    // relay then ends exceptionally and its completion handler cancels the proxy.
    transport.onClose { ch.close(CancellationException("$debugString: transport closed")) }
    transport.onError { cause -> ch.close(IOException("$debugString: transport error", cause)) }
    transport.start()
    // Logs go to standard error because standard output carries the protocol stream.
    System.err.println("$debugString: transport started")
    return ch
}

private suspend fun relay(from: ReceiveChannel<JSONRPCMessage>, to: Transport) {
    val iterator = from.iterator()
    // hasNext suspends until a message arrives or the channel closes.
    while (iterator.hasNext()) {
        val msg = iterator.next()
        to.send(msg)
    }
}

/** Runs the proxy until either side closes: the command an AI application starts as its MCP server. */
fun main(): Unit = runBlocking { serverMain().join() }
