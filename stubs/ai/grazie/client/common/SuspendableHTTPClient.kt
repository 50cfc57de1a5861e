// Stand-in for the AI gateway client library, written from the program's calls: sends JSON requests to
// the gateway with the caller's token, and turns error statuses into HTTPStatusException.
package ai.grazie.client.common

import ai.grazie.client.ktor.GrazieKtorHTTPClient
import ai.grazie.model.auth.v5.AuthData
import ai.grazie.model.cloud.exceptions.HTTPStatusException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

interface SuspendableHTTPClient {
  /** POSTs [body] (JSON) to [url]; gives the answer's status and text, throws on an error status. */
  suspend fun post(url: String, body: String): Pair<Int, String>

  class WithV5(private val ktorDelegate: GrazieKtorHTTPClient, private val authData: AuthData? = null) : SuspendableHTTPClient {
    override suspend fun post(url: String, body: String): Pair<Int, String> {
      val response = ktorDelegate.client.post(url) {
        contentType(ContentType.Application.Json)
        authData?.let { header(HttpHeaders.Authorization, "Bearer ${it.token}") }
        authData?.agent?.let { header(HttpHeaders.UserAgent, "${it.name}/${it.version}") }
        setBody(body)
      }
      val text = response.bodyAsText()
      if (!response.status.isSuccess()) throw HTTPStatusException(response.status.value, text)
      return response.status.value to text
    }
  }
}
