/*
 * Sends a POST to the local HTTP endpoint of a running IDE and decodes the JSON answer. An
 * IntelliJRequest names the target tool instance, the path, the body and the deserializer. The
 * manager looks up the IDE's base URL and token, sends the token in an Authorization header and
 * runs the blocking call on the IO dispatcher. Only a 429 answer reaches the caller as an
 * exception. A missing address, a failed status, a connection error or a decoding error all give
 * null.
 */
package com.jetbrains.toolbox.intellij.notifications

import com.jetbrains.toolbox.intellij.IntelliJLocalAddressInfoProvider
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.tinylog.kotlin.Logger

/**
 * A request to the local endpoint of a running IDE: POST `<base>/api/toolbox/<path>` with [body].
 */
abstract class IntelliJRequest<T>(
    val toolInstance: ToolInstance,
    val path: String,
    val deserializer: DeserializationStrategy<T>,
) {
    /**
     * The default body is empty, but it is still sent with the application/json media type.
     */
    open val body: String get() = ""
}

/**
 * Talks to the local HTTP endpoints of running IDEs.
 */
interface IntelliJResponseManager {
    /** The IDE answered 429: it takes no more requests for now. */
    class TooManyRequestsException(message: String) : Exception(message)

    /** The IDE's answer, or null when it can't be reached or refused the request. */
    suspend fun <T> sendNotification(request: IntelliJRequest<T>): T?
}

class IntelliJResponseManagerImpl(
    private val addressInfoProvider: IntelliJLocalAddressInfoProvider,
    private val httpClientProvider: IntellijNotificationsHttpClientProvider,
) : IntelliJResponseManager {
    /**
     * With ignoreUnknownKeys, an answer that has fields the deserializer doesn't declare still
     * decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun <T> sendNotification(request: IntelliJRequest<T>): T? {
        // When the IDE's address can't be resolved, no request is built and null is returned.
        val address = addressInfoProvider.fromDefaultVmoptions(request.toolInstance) ?: return null
        val httpRequest = Request.Builder()
            .url("${address.baseUrl}/api/toolbox/${request.path}")
            .header("Authorization", "toolbox ${address.token}")
            .post(request.body.toRequestBody("application/json".toMediaType()))
            .build()
        // OkHttp's execute blocks the calling thread, so the call runs on the IO dispatcher and
        // not on the caller's thread.
        return withContext(Dispatchers.IO) {
            try {
                // A successful answer with a blank or absent body is decoded as "{}", so a
                // deserializer whose fields all have defaults still yields a value.
                httpClientProvider.httpClient.newCall(httpRequest).execute().use { response ->
                    when {
                        // This throws inside use, so the response is closed before the exception
                        // leaves.
                        response.code == 429 -> throw IntelliJResponseManager.TooManyRequestsException("${address.baseUrl}: too many requests")
                        !response.isSuccessful -> null
                        else -> json.decodeFromString(request.deserializer, response.body?.string().orEmpty().ifBlank { "{}" })
                    }
                }
            } catch (e: IntelliJResponseManager.TooManyRequestsException) {
                // Rethrown here, because the general catch below would otherwise turn the 429 into
                // null.
                throw e
            } catch (e: Exception) {
                // Connection failures and decoding errors are only logged at debug level.
                Logger.debug { "No answer from ${address.baseUrl}/${request.path}: $e" }
                null
            }
        }
    }
}
