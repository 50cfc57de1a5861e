package com.jetbrains.toolbox.jbclient.enterprise

import com.jetbrains.codeWithMe.lobby.SessionPrejoinResponse
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.DownloadManager
import kotlinx.coroutines.CancellationException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.tinylog.kotlin.Logger

/**
 * Asks the organisation's server for the session a collaboration link points at ("prejoin"): the client build to
 * use, the join link and its token. The request is signed with the user's account on that server.
 */
class EnterpriseCodeWithMeSessionProvider(
    private val accountManager: AccountManager,
    private val downloadManager: DownloadManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val snackbarManager: SnackbarManager,
    private val uiGlobalState: UIGlobalState,
) {
    /** Prejoins with the account the user has on the server at [baseUrl]; null without such an account or session. */
    suspend fun prejoin(baseUrl: String, sessionId: String): SessionPrejoinResponse? {
        val provider = accountManager.enterprise
        val account = provider.accounts.value.firstOrNull { it.tbeServerUrl.trimEnd('/') == baseUrl.trimEnd('/') }
        if (account == null) {
            Logger.warn("No organisation account for $baseUrl: session $sessionId can't be joined")
            return null
        }
        return dumbPrejoin(baseUrl, sessionId, provider.getAuth(account.id).header)
    }

    /** Prejoins with the given Authorization header value; null when the server knows no such session. */
    suspend fun dumbPrejoin(baseUrl: String, sessionId: String, authorization: String): SessionPrejoinResponse? {
        val request = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/cwm/sessions/$sessionId/prejoin")
            .header("Authorization", authorization)
            .post(ByteArray(0).toRequestBody())
            .build()
        return try {
            downloadManager.execute(request).use { response ->
                if (!response.isSuccessful) {
                    Logger.warn("Prejoin of session $sessionId at $baseUrl failed: HTTP ${response.code}")
                    null
                } else {
                    jsonx.decodeFromString(SessionPrejoinResponse.serializer(), response.body.string())
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Logger.warn(e, "Prejoin of session $sessionId at $baseUrl failed")
            null
        }
    }
}
