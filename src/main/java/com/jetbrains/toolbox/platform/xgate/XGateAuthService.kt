package com.jetbrains.toolbox.platform.xgate

import io.ktor.http.Url

/** The maker's sign-in proxy for remote MCP servers: its address, and a token for a service. */
interface XGateAuthService {
  val serviceUrl: Url

  suspend fun authenticate(serviceId: String): String
}
