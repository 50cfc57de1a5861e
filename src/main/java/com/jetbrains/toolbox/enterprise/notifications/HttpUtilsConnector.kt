/*
 * Sends JSON POST requests to a local IntelliJ instance's toolbox API and reads back text replies.
 * connect builds the URL from the address and path, authenticates with the address token, and
 * turns any IOException into null. readResponseString skips leading spaces in a reply and stays
 * cancellable.
 */
package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfo
import com.jetbrains.toolbox.intellij.notifications.IntellijNotificationsHttpClientProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSource
import org.jetbrains.annotations.VisibleForTesting
import java.io.IOException

@VisibleForTesting
class HttpUtilsConnector(private val intellijNotificationsHttpClientProvider: IntellijNotificationsHttpClientProvider) {
  /**
   * Unknown keys are ignored, defaults are written, and null properties are left out of the
   * output.
   */
  @VisibleForTesting
  val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    prettyPrint = true
    explicitNulls = false
  }

  @VisibleForTesting
  suspend fun connect(path: String, body: String, address: IntelliJLocalAddressInfo): Response? {
    try {
      val call = buildCall("${address.baseUrl}/api/toolbox/$path", body.toRequestBody("application/json".toMediaType()), address.token)
      return call.awaitWithRetries(3)
    } catch (_: IOException) {
      return null
    }
  }

  private fun buildCall(url: String, body: RequestBody, token: String): Call {
    val request = prepareNewRequest(url, token).post(body).build()
    return intellijNotificationsHttpClientProvider.httpClient.newCall(request)
  }

  /**
   * Connection: close and Accept-Encoding: identity ask the server to close the socket after one
   * response and to send the body uncompressed.
   */
  private fun prepareNewRequest(url: String, token: String): Request.Builder = Request.Builder()
    .header("Authorization", "toolbox $token")
    .header("Connection", "close")
    .header("User-Agent", Build.userAgent)
    .header("Accept-Encoding", "identity")
    .url(url)

  @VisibleForTesting
  // Codes >= 128 for a byte in Java will be represented as a negative number
  suspend fun readResponseString(source: BufferedSource): String? {
    var char = 0
    do {
      if (!currentCoroutineContext().isActive) return null
      // Cancellation is checked before each blocking read, and runInterruptible on the IO
      // dispatcher lets a cancelled coroutine interrupt a blocked readByte. A negative byte ends
      // the method with null.
      char = runInterruptible(Dispatchers.IO) { source.readByte().toInt() }.takeIf { it >= 0 } ?: return null
    } while (char == ' '.code)
    if (!currentCoroutineContext().isActive) return null
    // The first non-space byte is prepended as a char to the rest of the source, read as UTF-8.
    return "${char.toChar()}${source.readUtf8()}"
  }
}
