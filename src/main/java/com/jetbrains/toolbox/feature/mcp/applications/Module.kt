package com.jetbrains.toolbox.feature.mcp.applications

import com.jetbrains.toolbox.platform.koin.rhizomeEntity
import com.jetbrains.toolbox.feature.mcp.applications.claude.ClaudeApplicationHandler
import com.jetbrains.toolbox.feature.mcp.applications.claude.ClaudeCodeApplicationHandler
import com.jetbrains.toolbox.feature.mcp.applications.claude.ClaudeDesktopApplicationHandler
import com.jetbrains.toolbox.feature.mcp.applications.impl.McpClientApplicationsImpl
import com.jetbrains.toolbox.feature.mcp.applications.impl.detectWhenHandlerAppears
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * DI module for MCP client application management.
 */
val mcpApplicationsModule = module {
  // Entity type for tracking MCP application configuration requests
  rhizomeEntity(McpClientApplicationConfigurationRequest)
  
  // Service for managing MCP client applications detection and configuration state
  single {
    McpClientApplicationsImpl(
      coroutineScope = get<CoroutineScope>()
    )
  } bind McpClientApplications::class
  
  // Register the handler entity types with the Rhizome kernel
  single(named("registerEntityTypes"), createdAtStart = true) {
    // launch returns at once, so this single holds only the Job and handler registration may still
    // be running after Koin has started.
    get<CoroutineScope>().launch {
      // get() calls here resolve when the coroutine runs, not when the single is created.
      val handlerEntityTypes = listOf<ClaudeApplicationHandler>(
        ClaudeDesktopApplicationHandler(
          wellKnownPaths = get(),
          fileSystem = get(),
          osIntegrationManager = get()
        ),
        ClaudeCodeApplicationHandler(
          wellKnownPaths = get(),
          shellEnvironment = get(),
          fileSystem = get()
        )
      )
      
      // Both handler types are registered inside one change block, so they are applied together.
      change {
        handlerEntityTypes.forEach { register(it) }
      }
    }
  }
  
  // Start handler detection and configuration request processing at startup
  single(named("mcpApplicationsCoroutines"), createdAtStart = true) {
    // createdAtStart runs these when Koin starts rather than on first lookup; both use the same
    // shared CoroutineScope.
    get<CoroutineScope>().detectWhenHandlerAppears()
    get<CoroutineScope>().handleConfigurationRequests()
  }
}
