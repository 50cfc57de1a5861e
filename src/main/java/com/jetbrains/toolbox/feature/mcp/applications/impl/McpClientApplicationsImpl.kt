/*
 * Finds out which desktop MCP client applications are installed and whether their configuration
 * already lists the program's server, and records the answer as McpClientApplication entities.
 * scheduleDetection checks every handler registered at that moment, and detectWhenHandlerAppears
 * checks each handler as soon as it is registered. Both paths end in detect, which reads the files
 * on the IO dispatcher and then updates the database in one change.
 */
package com.jetbrains.toolbox.feature.mcp.applications.impl

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.delete
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplication
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplications
import com.jetbrains.toolbox.feature.mcp.applications.claude.ClaudeApplicationHandler
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServerAuth
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.filterIsInstance
import fleet.kernel.rete.launchOnEach
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

class McpClientApplicationsImpl(private val coroutineScope: CoroutineScope) : McpClientApplications {
  override fun scheduleDetection() {
    coroutineScope.launch {
      EntityType.all().filterIsInstance<ClaudeApplicationHandler>().forEach { detect(it) }
    }
  }
}

/** Looks for each application as soon as its handler is registered. */
fun CoroutineScope.detectWhenHandlerAppears(): Job = launch {
  each(EntityType).filterIsInstance<ClaudeApplicationHandler>().launchOnEach { handler -> detect(handler) }
}

/**
 * Brings the application of [handler] up to date: gone when it is not installed, CONFIGURED when its configuration
 * lists the program's server, else DETECTED.
 */
internal suspend fun detect(handler: ClaudeApplicationHandler) {
  // If reading fails, the application counts as installed but not configured, so it stays listed
  // as DETECTED instead of disappearing.
  val (installed, configured) = try {
    // isConfigured is only asked when detect reports the application as installed: a missing
    // application gives false to false and never has its configuration read.
    withContext(Dispatchers.IO) { handler.detect().let { it to (it && handler.isConfigured()) } }
  }
  catch (e: Exception) {
    Logger.warn(e) { "Cannot read the configuration of ${handler.applicationName}" }
    true to false
  }
  change {
    val application = McpClientApplication.forHandler(handler)
    val auth = BuiltinMcpServerAuth.all().firstOrNull { it.clientName == handler.applicationName }
    val state = if (configured) McpClientApplication.State.CONFIGURED else McpClientApplication.State.DETECTED
    when {
      !installed -> application?.delete()
      application == null -> McpClientApplication.new(handler, state, auth.takeIf { configured })
      // An application in CONFIGURATION_ERROR keeps that state until its configuration lists the
      // server. In every case, the auth is attached only when the application is configured.
      application.state != McpClientApplication.State.CONFIGURATION_ERROR || configured ->
        application.setState(state, auth.takeIf { configured })
    }
  }
}
