/*
 * Watches every RemoteServerAuthRequest and, for each one, decides how the remote MCP server
 * should authenticate: OAuth against the server URL, a supplied access token, or no
 * authentication. Each successful path writes a RemoteServerAuthConfig to the request's user
 * server and deletes the request in the same change. A request is therefore removed only when its
 * handler succeeds. Template servers first resolve their template, and if OAuth fails on a
 * template behind the XGate proxy, they fall back to XGate. Lookup problems are recorded on the
 * request as errors, while authentication failures propagate as exceptions.
 */
package com.jetbrains.toolbox.feature.mcp.config

import com.jetbrains.app.keychain.UuidStringSecret
import com.jetbrains.app.keychain.randomUuid
import com.jetbrains.toolbox.platform.oauth.internal.OAuthAuthService
import com.jetbrains.toolbox.platform.xgate.XGateAuthService
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import fleet.kernel.change
import fleet.kernel.withEntities
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import io.ktor.http.Url
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal fun CoroutineScope.handleRemoteServerAuthRequests(
  oAuthAuthService: OAuthAuthService,
  xGateAuthService: XGateAuthService,
) = launch {
  val authRequests = each(RemoteServerAuthRequest)
  // The handler is started for each request the query matches, with both auth services passed
  // along unchanged.
  authRequests.launchOnEach { request ->
    handleRemoteServerAuthRequest(oAuthAuthService, xGateAuthService, request)
  }
}

private suspend fun handleRemoteServerAuthRequest(
  oAuthAuthService: OAuthAuthService,
  xGateAuthService: XGateAuthService,
  request: RemoteServerAuthRequest,
) {
  val serverConfig = request.userServer.serverConfig

  // Stdio configs return without any change, so their request is neither deleted nor marked with
  // an error.
  when (serverConfig) {
    is UserMcpServerConfig.RemoteConfig -> {
      when (val auth = request.auth) {
        RemoteServerRequestedAuth.OAuth -> handleOAuth(oAuthAuthService, request, Url(serverConfig.url))
        is RemoteServerRequestedAuth.AccessToken -> handlePat(request, auth.accessToken)
        RemoteServerRequestedAuth.Unsecured -> handleUnsecured(request)
      }
    }

    is UserMcpServerConfig.RemoteTemplateConfig -> {
      when (val auth = request.auth) {
        RemoteServerRequestedAuth.OAuth ->
          handleTemplateAuth(oAuthAuthService, xGateAuthService, request)

        is RemoteServerRequestedAuth.AccessToken ->
          handlePat(request, auth.accessToken)

        RemoteServerRequestedAuth.Unsecured ->
          handleUnsecured(request)
      }
    }

    is UserMcpServerConfig.StdioConfig, is UserMcpServerConfig.StdioTemplateConfig ->
      return // not a remote server
  }
}

/**
 * A missing template id, a missing template, or a non-remote template is recorded on the request
 * with markError rather than thrown, and the request is kept.
 */
private suspend fun handleTemplateAuth(oAuthAuthService: OAuthAuthService, xGateAuthService: XGateAuthService, request: RemoteServerAuthRequest) {
  val userServer = request.userServer
  val serverTemplateId = userServer.serverTemplateId
  if (serverTemplateId == null) {
    change { request.markError("Remote template config found but no template id is set") }
    return
  }

  val template = userServer.findTemplate()
  if (template == null) {
    change { request.markError("Server template with '${serverTemplateId}' not found") }
    return
  }

  val templateConfig = template.config as? McpServerTemplateConfig.Remote
  if (templateConfig == null) {
    change { request.markError("Server template with '${serverTemplateId}' is not a remote server") }
    return
  }

  try {
    handleOAuth(oAuthAuthService, request, Url(templateConfig.url))
  }
  catch (oAuthThrowable: Throwable) {
    // A cancellation is rethrown here first, so a cancelled coroutine never starts the XGate
    // fallback.
    currentCoroutineContext().ensureActive()

    // fall back to XGate only for templates served through the XGate proxy
    if (templateConfig.xGateProxy) {
      try {
        // The template id string serves as the XGate service id.
        handleXGate(xGateAuthService, request, serverTemplateId.value)
      }
      catch (xGateThrowable: Throwable) {
        currentCoroutineContext().ensureActive()
        // Attaches the OAuth failure as suppressed, so the thrown XGate error carries both causes.
        xGateThrowable.addSuppressed(oAuthThrowable)
        throw xGateThrowable
      }
    } else throw oAuthThrowable
  }
}

private suspend fun handleOAuth(
  oAuthAuthService: OAuthAuthService,
  request: RemoteServerAuthRequest,
  serverUrl: Url,
) {
  val oAuthAuthorization = oAuthAuthService.authorize(serverUrl)

  // The authorization entity returned by authorize is held in scope while the change stores it in
  // the new auth config.
  withEntities(oAuthAuthorization) {
    change {
      request.userServer.setRemoteServerAuthConfig(RemoteServerAuthConfig.newOAuth(oAuthAuthorization))
      request.delete()
    }
  }
}

private suspend fun handleXGate(xGateAuthService: XGateAuthService, request: RemoteServerAuthRequest, serviceId: String) {
  val accessToken = xGateAuthService.authenticate(serviceId)
  // The fresh id names a new secret under toolboxStorageKey, so each token gets its own stored
  // entry.
  val id = randomUuid()
  change {
    request.userServer.setRemoteServerAuthConfig(
      RemoteServerAuthConfig.newAccessToken(UuidStringSecret.new(toolboxStorageKey, id, accessToken))
    )
    request.delete()
  }
}

private suspend fun handlePat(
  request: RemoteServerAuthRequest,
  accessToken: String,
) {
  // The access token is wrapped as a secret with a fresh id rather than stored as plain text in
  // the auth config.
  val secretId = randomUuid()
  change {
    val secret = UuidStringSecret.new(toolboxStorageKey, secretId, accessToken)
    request.userServer.setRemoteServerAuthConfig(
      RemoteServerAuthConfig.newAccessToken(secret)
    )
    request.delete()
  }
}

private suspend fun handleUnsecured(
  request: RemoteServerAuthRequest,
) {
  // Clears any authentication by storing an explicit unsecured config, then deletes the request.
  change {
    request.userServer.setRemoteServerAuthConfig(
      RemoteServerAuthConfig.newUnsecured()
    )
    request.delete()
  }
}
