/*
 * Registers the MCP config entity types with Koin and defines a named Job that launches the
 * handlers for remote-server auth requests and custom stdio server requests on the shared
 * CoroutineScope.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.toolbox.platform.koin.rhizomeEntity
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthService
import com.jetbrains.toolbox.platform.xgate.XGateAuthService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.koin.core.qualifier.named
import org.koin.dsl.module

val mcpConfigModule = module {
  rhizomeEntity(McpServerTemplate)
  rhizomeEntity(UserMcpServer)
  rhizomeEntity(RemoteServerAuthConfig)
  rhizomeEntity(RemoteServerAuthRequest)
  rhizomeEntity(CustomStdioServerRequest)

  // createdAtStart makes Koin build this when it starts, so both handlers begin running even if
  // nothing ever asks for the Job.
  single<Job>(named("mcpConfigCoroutines"), createdAtStart = true) {
    val coroutineScope = get<CoroutineScope>()
    val authService = get<OAuthAuthService>()
    val xgateAuthService = get<XGateAuthService>()
    coroutineScope.handleRemoteServerAuthRequests(authService, xgateAuthService)
    get<CoroutineScope>().handleCustomStdioServerRequests()
  }
}
