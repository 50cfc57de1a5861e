/*
 * Exposes an MCP client's tools and resources as conflated channels that emit the full list once,
 * then again on each list-changed notification. Capabilities are read before the producer starts,
 * so calling either function before connecting throws at once. A server lacking the capability
 * yields one empty list. One that does not announce listChanged yields one list, then the channel
 * closes.
 */
package com.jetbrains.toolbox.feature.mcp.client

import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.types.ListResourcesRequest
import io.modelcontextprotocol.kotlin.sdk.types.ListToolsRequest
import io.modelcontextprotocol.kotlin.sdk.types.Method
import io.modelcontextprotocol.kotlin.sdk.types.PaginatedRequestParams
import io.modelcontextprotocol.kotlin.sdk.types.Resource
import io.modelcontextprotocol.kotlin.sdk.types.ResourceListChangedNotification
import io.modelcontextprotocol.kotlin.sdk.types.ServerCapabilities
import io.modelcontextprotocol.kotlin.sdk.types.Tool
import io.modelcontextprotocol.kotlin.sdk.types.ToolListChangedNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.produce

private fun Client.getCheckServerCapabilities(): ServerCapabilities =
    checkNotNull(serverCapabilities) { "Client is not connected yet" }

fun Client.listToolsIn(cs: CoroutineScope): ReceiveChannel<List<Tool>> {
    val client = this
    val tools = getCheckServerCapabilities().tools
    // CONFLATED keeps only the newest list, so a slow consumer skips stale snapshots instead of
    // queuing them.
    return cs.produce(capacity = Channel.CONFLATED) {
        if (tools == null) {
            send(emptyList())
            return@produce
        }

        send(client.listAllTools())

        if (tools.listChanged == true) {
            // Each notification re-fetches every page in a coroutine of the producer scope, so the
            // handler returns without waiting.
            client.setNotificationHandler<ToolListChangedNotification>(Method.Defined.NotificationsToolsListChanged) { _ ->
                async { send(client.listAllTools()) }
            }
            // Keeps the channel open until the consumer cancels it, then unregisters the handler.
            awaitClose { client.removeNotificationHandler(Method.Defined.NotificationsToolsListChanged) }
        }
    }
}

private suspend fun Client.listAllTools(): List<Tool> {
    val result = mutableListOf<Tool>()
    var cursor: String? = null
    do {
        // A null reply stops paging and returns the items gathered so far; a first page with
        // cursor "a" then a page with no cursor makes two requests.
        val page = listTools(ListToolsRequest(params = PaginatedRequestParams(cursor = cursor))) ?: break
        result += page.tools
        cursor = page.nextCursor
    } while (cursor != null)
    return result
}

fun Client.listResourcesIn(cs: CoroutineScope): ReceiveChannel<List<Resource>> {
    val client = this
    val resources = getCheckServerCapabilities().resources
    return cs.produce(capacity = Channel.CONFLATED) {
        if (resources == null) {
            send(emptyList())
            return@produce
        }

        send(client.listAllResources())

        if (resources.listChanged == true) {
            client.setNotificationHandler<ResourceListChangedNotification>(Method.Defined.NotificationsResourcesListChanged) { _ ->
                async { send(client.listAllResources()) }
            }
            // Same lifetime as the tools handler: open until cancelled, then unregistered.
            awaitClose { client.removeNotificationHandler(Method.Defined.NotificationsResourcesListChanged) }
        }
    }
}

private suspend fun Client.listAllResources(): List<Resource> {
    val result = mutableListOf<Resource>()
    var cursor: String? = null
    do {
        // Pages are followed by nextCursor exactly as for tools.
        val page = listResources(ListResourcesRequest(params = PaginatedRequestParams(cursor = cursor))) ?: break
        result += page.resources
        cursor = page.nextCursor
    } while (cursor != null)
    return result
}
