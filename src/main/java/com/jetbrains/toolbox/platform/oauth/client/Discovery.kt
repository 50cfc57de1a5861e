package com.jetbrains.toolbox.platform.oauth.client

import com.jetbrains.toolbox.platform.oauth.OAuthException
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthAuthorizationServerMetadata
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthClientMetadata
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthErrorResponse
import com.jetbrains.toolbox.platform.oauth.protocol.OAuthProtectedResourceMetadata
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.encodedPath
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger

private val oAuthJson = Json { ignoreUnknownKeys = true }

/**
 * The well-known document [suffix] of [url]: `/.well-known/<suffix>` followed by the path of
 * [url] (RFC 8414 and RFC 9728). Null when the server has none or answers with something else.
 */
private suspend fun HttpClient.wellKnownDocument(url: Url, suffix: String): JsonObject? {
  val path = url.encodedPath.trimEnd('/')
  val documentUrl = URLBuilder(url).apply {
    encodedPath = "/.well-known/$suffix$path"
    parameters.clear()
  }.build()
  return try {
    val response = get(documentUrl)
    if (!response.status.isSuccess()) null else oAuthJson.parseToJsonElement(response.bodyAsText()).jsonObject
  } catch (e: Exception) {
    Logger.debug(e) { "No '$suffix' document at '$documentUrl'" }
    null
  }
}

/** The metadata of the authorization server [authServer], or null when it publishes none. */
suspend fun oAuthAuthorizationServerMetadata(httpClient: HttpClient, authServer: Url): OAuthAuthorizationServerMetadata? =
  (httpClient.wellKnownDocument(authServer, "oauth-authorization-server")
    ?: httpClient.wellKnownDocument(authServer, "openid-configuration"))
    ?.let(::OAuthAuthorizationServerMetadata)

/** Which authorization servers guard [protectedResource], or null when it does not say. */
suspend fun HttpClient.oAuthProtectedResourceMetadata(protectedResource: Url): OAuthProtectedResourceMetadata? =
  wellKnownDocument(protectedResource, "oauth-protected-resource")?.let(::OAuthProtectedResourceMetadata)

/** Registers a client at [registrationEndpoint] (RFC 7591) and returns the client information the server gave. */
suspend fun oAuthRegisterDynamicClient(httpClient: HttpClient, registrationEndpoint: Url, metadata: OAuthClientMetadata): JsonObject {
  val response = httpClient.post(registrationEndpoint) {
    contentType(ContentType.Application.Json)
    setBody(oAuthJson.encodeToString(OAuthClientMetadata.serializer(), metadata))
  }
  val body = oAuthJson.parseToJsonElement(response.bodyAsText()).jsonObject
  if (!response.status.isSuccess()) {
    throw OAuthException("Client registration at '$registrationEndpoint' failed with ${response.status}: $body", response.status.value, OAuthErrorResponse(body))
  }
  return body
}
