package com.jetbrains.toolbox.platform.oauth.internal

import io.ktor.http.Url

/** Gets the user's authorization to call a protected resource (an MCP server, for one). */
interface OAuthAuthService {
  suspend fun authorize(protectedResource: Url): OAuthAuthorization
}
