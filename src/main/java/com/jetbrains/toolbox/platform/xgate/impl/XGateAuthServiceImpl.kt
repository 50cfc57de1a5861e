package com.jetbrains.toolbox.platform.xgate.impl

import com.jetbrains.toolbox.platform.xgate.XGateAuthService
import io.ktor.http.Url

/**
 * Stand-in for the sign-in proxy service, which is not rebuilt: its address comes from the system
 * property `xgate.url` (this machine unless set), and it signs no one in.
 */
internal class XGateAuthServiceImpl : XGateAuthService {
  override val serviceUrl: Url = Url(System.getProperty("xgate.url") ?: "http://localhost:8080")

  override suspend fun authenticate(serviceId: String): String =
    throw IllegalStateException("Sign-in through the proxy service is not available for '$serviceId'")
}
