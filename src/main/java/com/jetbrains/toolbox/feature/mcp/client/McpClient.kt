/*
 * Stores a live MCP client in the rhizome database as a McpClient entity. The entity has a
 * required, unique reference to its McpClientConnection and transient attributes for the SDK
 * Client and its current resource and tool lists. `new` must run inside a ChangeScope and sets all
 * four attributes at once. setResourcesFrom and setToolsFrom launch a coroutine in the caller's
 * scope that overwrites the matching list with each value the channel delivers. toolNamePrefix is
 * read through the connection rather than stored here.
 */
package com.jetbrains.toolbox.feature.mcp.client

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.get
import com.jetbrains.rhizomedb.set

import fleet.kernel.change

import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.types.Resource
import io.modelcontextprotocol.kotlin.sdk.types.Tool

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

class McpClient(override val eid: Int) : Entity {
  val resources: List<Resource> by resourcesAttr
  val tools: List<Tool> by toolsAttr
  val client: Client by clientAttr

  val toolNamePrefix: String
    get() = this[connectionAttr].toolNamePrefix

  context(_: CoroutineScope)
  fun setResourcesFrom(from: ReceiveChannel<List<Resource>>) {
    setAttributeFrom(resourcesAttr, from)
  }

  context(_: CoroutineScope)
  fun setToolsFrom(from: ReceiveChannel<List<Tool>>) {
    setAttributeFrom(toolsAttr, from)
  }

  // Keeps the attribute updated with every value received from the channel.
  context(cs: CoroutineScope)
  /**
   * Each received value is written in its own `change` transaction, so readers see each list
   * whole, one at a time. The loop ends when the channel closes or the caller's scope is
   * cancelled.
   */
  private fun <T : Any> setAttributeFrom(attr: Attributes<McpClient>.Required<T>, from: ReceiveChannel<T>): Job =
    cs.launch {
      for (value in from) {
        change { this@McpClient[attr] = value }
      }
    }

  companion object : EntityType<McpClient>(McpClient::class, ::McpClient) {
    private val connectionAttr =
      requiredRef<McpClientConnection>("connection", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    private val clientAttr = requiredTransient<Client>("client")
    private val resourcesAttr = requiredTransient<List<Resource>>("resources")
    private val toolsAttr = requiredTransient<List<Tool>>("tools")

    context(_: ChangeScope)
    fun new(
      connection: McpClientConnection,
      client: Client,
      resources: List<Resource>,
      tools: List<Tool>,
    ): McpClient =
      new {
        it[connectionAttr] = connection
        it[clientAttr] = client
        it[resourcesAttr] = resources
        it[toolsAttr] = tools
      }

    /**
     * A reverse lookup that finds the McpClient whose connection attribute is this connection, or
     * null if none has been created yet.
     */
    val McpClientConnection.client: McpClient?
      get() = connectionAttr.entity(this)

    /**
     * The property getter and this function would have the same JVM signature, so this one gets a
     * distinct JVM name.
     */
    @JvmName("clientOf")
    fun getClient(connection: McpClientConnection): McpClient? = connection.client
  }
}
