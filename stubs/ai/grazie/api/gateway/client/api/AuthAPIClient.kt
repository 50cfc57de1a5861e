// Stand-in for the AI gateway client library, written from the program's calls: exchanges an account's
// ID token and licence for a gateway access token, and renews that token.
package ai.grazie.api.gateway.client.api

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class AuthAPIClient(private val gateway: SuspendableAPIGatewayClient) {
  @Serializable
  data class AccessRequest(val idToken: String, val licenseId: String)

  @Serializable
  data class AccessResponse(val token: String)

  private val json = Json { ignoreUnknownKeys = true }

  suspend fun getAccessV2(idToken: String, licenseId: String): AccessResponse {
    val (_, text) = gateway.client.post(gateway.url("auth/v2/access"), json.encodeToString(AccessRequest.serializer(), AccessRequest(idToken, licenseId)))
    return json.decodeFromString(AccessResponse.serializer(), text)
  }

  /** A fresh token for the one the client carries; null when the gateway gives none. */
  suspend fun refresh(): String? {
    val (status, text) = gateway.client.post(gateway.url("auth/v2/refresh"), "{}")
    if (status == 204 || text.isBlank()) return null
    return json.decodeFromString(AccessResponse.serializer(), text).token.ifBlank { null }
  }
}
