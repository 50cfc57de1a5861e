/*
 * Builds the token response for IDEs from the organisation server URL in connectionInfoProvider's
 * config and from the active organisation account. handleAuthRequest gets that response and posts
 * it as JSON to the IDE's callback. grabEnterpriseToken reports trouble inside the response
 * instead of throwing: a missing configuration, a missing account, an expired token or an
 * exception from getAuth each set error. Only coroutine cancellation escapes. In
 * handleAuthRequest, a failed post is only logged.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.intellij.notifications.IntellijNotificationsHttpClientProvider
import com.jetbrains.toolbox.network.CustomHeaderContributor
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.settings.SettingsManager
import kotlin.time.Clock
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.tinylog.kotlin.Logger

/** What an IDE gets when it asks for the organisation token: the token and where to use it, or why there is none. */
@Serializable
data class EnterpriseIntelliJAuthResponse(
  val token: String? = null,
  val serverUrl: String? = null,
  val customHeaders: Map<String, String> = emptyMap(),
  val error: String? = null,
)

/** Hands the signed-in organisation account's token to IDEs. */
interface EnterpriseIntelliJAuthManager {
  /** [requireNew] refreshes the token first. */
  suspend fun grabEnterpriseToken(requireNew: Boolean): EnterpriseIntelliJAuthResponse

  /** Answers a request passed on the command line by posting the response to the IDE's callback. */
  suspend fun handleAuthRequest(request: EnterpriseIntelliJAuthRequest)
}

class EnterpriseIntelliJAuthManagerImpl(
  private val accountManager: AccountManager,
  private val configManager: EnterpriseConfigManager,
  private val downloadManager: DownloadManager,
  private val settingsManager: SettingsManager,
  private val connectionInfoProvider: EnterpriseConfigManager,
  private val httpClientProvider: IntellijNotificationsHttpClientProvider,
  private val customHeaderContributors: List<CustomHeaderContributor>,
  private val clock: Clock,
) : EnterpriseIntelliJAuthManager {
  /**
   * encodeDefaults writes null token, serverUrl and error, and empty customHeaders, as explicit
   * keys instead of leaving them out.
   */
  private val json = Json { encodeDefaults = true }

  override suspend fun grabEnterpriseToken(requireNew: Boolean): EnterpriseIntelliJAuthResponse {
    // Without a server URL, the response carries only error.
    val serverUrl = connectionInfoProvider.config.value?.machineConfig?.tbeServerUrl
      ?: return EnterpriseIntelliJAuthResponse(error = "No organisation is configured")
    val provider = accountManager.enterprise
    val account = provider.activeAccount.value
      ?: return EnterpriseIntelliJAuthResponse(serverUrl = serverUrl, error = "Not signed in to the organisation")
    return try {
      val auth = provider.getAuth(account.id, forceRefresh = requireNew)
      // A token counts as expired when expiresAt is at or before now in epoch milliseconds, so
      // expiresAt equal to now is already expired. A null expiresAt never expires.
      if (auth.expiresAt != null && auth.expiresAt!!.toEpochMilliseconds() <= clock.now().toEpochMilliseconds()) {
        EnterpriseIntelliJAuthResponse(serverUrl = serverUrl, error = "The organisation token has expired")
      } else {
        EnterpriseIntelliJAuthResponse(
          token = auth.header,
          serverUrl = serverUrl,
          customHeaders = customHeaderContributors.fold(emptyMap()) { headers, it -> headers + it.customHeaders() },
        )
      }
    } catch (e: Exception) {
      // Catching Exception also catches CancellationException. ensureActive rethrows it when the
      // coroutine is cancelled, so cancellation doesn't turn into an error response.
      currentCoroutineContext().ensureActive()
      Logger.warn(e) { "Can't get the organisation token" }
      // When the exception has no message, its toString() is used as the error.
      EnterpriseIntelliJAuthResponse(serverUrl = serverUrl, error = e.message ?: e.toString())
    }
  }

  override suspend fun handleAuthRequest(request: EnterpriseIntelliJAuthRequest) {
    val response = grabEnterpriseToken(request.requireNew)
    val body = json.encodeToString(EnterpriseIntelliJAuthResponse.serializer(), response)
    // The callback is authenticated with the request's callbackToken under the "toolbox" scheme.
    val call = httpClientProvider.httpClient.newCall(
      Request.Builder()
        .url(request.callbackUrl)
        .header("Authorization", "toolbox ${request.callbackToken}")
        .header("User-Agent", Build.userAgent)
        .post(body.toRequestBody("application/json".toMediaType()))
        .build()
    )
    try {
      // use closes the response; only the status code is logged, and the body is not read.
      call.await().use { Logger.info("IDE auth callback ${request.callbackUrl} answered ${it.code}") }
    } catch (e: Exception) {
      currentCoroutineContext().ensureActive()
      Logger.warn(e) { "Can't answer the IDE auth request at ${request.callbackUrl}" }
    }
  }
}
