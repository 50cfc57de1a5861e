/*
 * Asks the enterprise server for the lowest app build it still supports. The server URL comes from
 * the current machine config, and the GET response's JSON field minSupportedVersion becomes a
 * BuildNumber. A missing config, a non-success status or any thrown failure all give null, and
 * only thrown failures are logged.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class EnterpriseToolboxSupportedVersionProvider(
  private val downloadManager: DownloadManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
) {
  /**
   * Get the minimum supported version of the app on enterprise server if provided. Otherwise, return a null.
   */
  suspend fun getMinimumSupportedVersion(): BuildNumber? {
    // With no config or machine config loaded, null is returned without any network call.
    val config = enterpriseConfigManager.config.value?.machineConfig ?: return null

    return try {
      val request = Request.Builder().get().url("${config.tbeServerUrl}/api/toolbox/version")
        .header("User-Agent", Build.userAgent)
        .build()

      // use closes the response on every path, including the early null return for a non-success
      // status.
      downloadManager.createSession().httpClient.newCall(request).await()
        .use { response ->
          if (!response.isSuccessful) return null
          // A missing body throws here; the catch below turns that into null.
          val inputJson = response.body!!.use { it.charStream().readText() }
          // If the top-level JSON is not an object, the cast throws and the result is null.
          val jsonObject = Json.parseToJsonElement(inputJson) as JsonObject
          // A missing key throws; content gives the raw text, so 241.1 and "241.1" both yield
          // 241.1.
          val buildNumber = jsonObject["minSupportedVersion"]!!.jsonPrimitive.content

          BuildNumber(buildNumber)
        }
    }
    catch (t: Throwable) {
      // catch Throwable also traps CancellationException, so this rethrows when the coroutine was
      // cancelled instead of returning null.
      coroutineContext.ensureActive()
      Logger.warn(t, "Failed to check minimum supported version of the app on server ${config.tbeServerUrl}")

      null
    }
  }
}
