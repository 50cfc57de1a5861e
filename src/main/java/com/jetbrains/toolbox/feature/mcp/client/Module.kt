/*
 * Registers both entity types and, at startup, launches handleConnectionsToServers in the injected
 * CoroutineScope.
 */
package com.jetbrains.toolbox.feature.mcp.client

import com.jetbrains.toolbox.platform.koin.rhizomeEntity
import com.jetbrains.toolbox.shell.ShellEnvironment

import io.ktor.client.HttpClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import org.koin.core.qualifier.named
import org.koin.dsl.module

val mcpClientModule = module {
  rhizomeEntity(McpClientConnection)
  rhizomeEntity(McpClient)

  // createdAtStart makes this Job start without anyone requesting it. The qualifier names it apart
  // from other Job singletons.
  single<Job>(named("mcpClientModuleCoroutines"), createdAtStart = true) {
    get<CoroutineScope>().handleConnectionsToServers(get<HttpClient>(), get<ShellEnvironment>())
  }
}
