/*
 * Asks a TBE server, with one GET to its unauthorized-config endpoint, whether the blocking login
 * is switched off. It answers true whenever the call throws, returns a non-success status, or the
 * JSON flag is missing or not a boolean.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.await
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger
import kotlin.io.readText
import kotlin.io.use

@VisibleForTesting
class EnterpriseBlockingLoginCheckerImpl(private val downloadManager: DownloadManager) :
  EnterpriseBlockingLoginChecker {
  /** @returns whether TBE lets the user access the IDEs without logging in; defaults to true on failure */
  override suspend fun isBlockingLoginDisabled(serverUrl: String): Boolean = try {
    // Trailing slashes are trimmed first, so a server URL ending in one or more slashes still gets
    // exactly one slash before api/unauthorized-config.
    val request = Request.Builder()
      .get().url(serverUrl.trimEnd('/') + "/api/unauthorized-config")
      .header("User-Agent", Build.userAgent)
      .build()

    downloadManager.createSession().let {
      val response = it.httpClient.newCall(request).await()
      response.use {
        // Any status outside OkHttp's 2xx range counts as disabled, like the other failure paths.
        if (!it.isSuccessful) {
          true
        } else {
          (Json.Default.parseToJsonElement(it.body!!.use { it.charStream().readText() }) as JsonObject)["disableBlockingAuthorization"]!!.jsonPrimitive.booleanOrNull
            ?: true
        }
      }
    }
  } catch (e: Exception) {
    // This rethrows if the coroutine was cancelled, so cancellation propagates instead of becoming
    // true. A missing body, a non-object JSON or a missing key fails through the !! or the cast,
    // lands here, and also yields true.
    currentCoroutineContext().ensureActive()
    Logger.warn(e, "Failed to check reachability of $serverUrl")
    true
  }
}
