// Stand-in for the AI gateway client library, written from the program's calls: the Ktor HTTP client
// gateway requests go through.
package ai.grazie.client.ktor

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp

class GrazieKtorHTTPClient(val client: HttpClient) {
  object Client {
    val Default: GrazieKtorHTTPClient by lazy { GrazieKtorHTTPClient(HttpClient(OkHttp)) }

    @get:JvmName("getDefaultClient")
    val default: GrazieKtorHTTPClient get() = Default
  }
}
