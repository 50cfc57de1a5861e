/*
 * Builds the Koin module that registers the server's entity types and, once Koin starts, launches
 * the server's coroutine work in the resolved CoroutineScope.
 */
package com.jetbrains.toolbox.feature.mcp.server

import com.jetbrains.rhizomedb.EntityType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module

public val mcpServerModule: Module = mcpServerModule()

public fun mcpServerModule(startMcpServer: Boolean = true): Module =
  module {

    // All three are bound as EntityType<*>, so each companion-class qualifier keeps the three
    // definitions distinct.
    single<EntityType<*>>(TypeQualifier(BuiltinMcpServer.Companion::class)) { BuiltinMcpServer }
    single<EntityType<*>>(TypeQualifier(BuiltinMcpServerAuth.Companion::class)) { BuiltinMcpServerAuth }
    single<EntityType<*>>(TypeQualifier(McpServerSession.Companion::class)) { McpServerSession }

    // Created eagerly for its side effects only: the module block is launched first, and the
    // server is started only when startMcpServer is true.
    single(createdAtStart = true, qualifier = named("mcpServerCoroutines")) {
      get<CoroutineScope>().launch(block = mcpServerModuleBlock())
      if (startMcpServer) {
        get<CoroutineScope>().startMcpServer(get())
      }
    }
  }
