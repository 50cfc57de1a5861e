package com.jetbrains.toolbox.feature.mcp.applications

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.entities
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServerAuth
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/** The user asked to (re)configure [application] to use the program's MCP server. */
class McpClientApplicationConfigurationRequest(override val eid: EID) : Entity {
  val application: McpClientApplication by applicationAttr

  companion object : EntityType<McpClientApplicationConfigurationRequest>(
    McpClientApplicationConfigurationRequest::class, ::McpClientApplicationConfigurationRequest,
  ) {
    private val applicationAttr = requiredRef<McpClientApplication>("application", RefFlags.CASCADE_DELETE_BY)

    context(_: ChangeScope)
    fun new(application: McpClientApplication): McpClientApplicationConfigurationRequest = new {
      it[applicationAttr] = application
    }

    /** The request being handled for [application], or null when there is none. */
    fun currentRequest(application: McpClientApplication): McpClientApplicationConfigurationRequest? =
      applicationAttr.entities(application).firstOrNull()
  }
}

/**
 * Handles each configuration request: gives the application a token of its own, has its handler write the
 * configuration, and records the outcome on the application.
 */
fun CoroutineScope.handleConfigurationRequests(): Job = launch {
  each(McpClientApplicationConfigurationRequest).launchOnEach { request ->
    val application = request.application
    val handler = application.handler
    val state = try {
      val token = BuiltinMcpServerAuth.newAccessToken()
      val auth = change {
        BuiltinMcpServerAuth.newPersistent(handler.applicationName, token)
      }
      try {
        handler.configure(token)
      }
      catch (e: Exception) {
        change { auth.delete() }
        throw e
      }
      change {
        // One token per application: the one an earlier configuration wrote stops working.
        BuiltinMcpServerAuth.all().filter { it.clientName == handler.applicationName && it.eid != auth.eid }.forEach { it.delete() }
        application.setState(McpClientApplication.State.CONFIGURED, auth)
      }
      McpClientApplication.State.CONFIGURED
    }
    catch (e: Exception) {
      Logger.error(e) { "Cannot configure ${handler.applicationName} for MCP" }
      change { application.setState(McpClientApplication.State.CONFIGURATION_ERROR, application.auth) }
      McpClientApplication.State.CONFIGURATION_ERROR
    }
    Logger.info { "${handler.applicationName}: $state" }
    change { request.delete() }
  }
}
