// Stand-in for the AI gateway client library, written from the program's calls: the gateway at the
// URL the program passes, reached through an HTTP client carrying the caller's token.
package ai.grazie.api.gateway.client

import ai.grazie.api.gateway.client.api.AuthAPIClient
import ai.grazie.client.common.SuspendableHTTPClient

class SuspendableAPIGatewayClient(val serverUrl: String, val client: SuspendableHTTPClient) {
  companion object {
    operator fun invoke(url: String, delegate: SuspendableHTTPClient): SuspendableAPIGatewayClient =
      SuspendableAPIGatewayClient(serverUrl = url, client = delegate)
  }

  /** [path] under the gateway's URL. */
  fun url(path: String): String = serverUrl.trimEnd('/') + "/" + path.trimStart('/')

  fun auth(): AuthAPIClient = AuthAPIClient(this)
}
