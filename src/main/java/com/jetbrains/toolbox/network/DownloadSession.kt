package com.jetbrains.toolbox.network

import java.io.IOException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonElement
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * One client of the download manager, put into a coroutine context so that the code below it
 * downloads with the same proxy, certificates and headers.
 */
class DownloadSession(val httpClient: OkHttpClient) : AbstractCoroutineContextElement(DownloadSession) {
    companion object Key : CoroutineContext.Key<DownloadSession>

    fun createNewRequest(url: String, eTag: String? = null, bypassCache: Boolean = false): Request.Builder =
        createNewRequest(url, eTag?.let { mapOf("If-None-Match" to it) }.orEmpty(), bypassCache)

    /**
     * Downloads [URL] into memory. A body longer than [expectedSizeMax] fails; 0 or -1 sets no limit.
     * [token] is sent as a bearer token, [token2] as the whole Authorization value.
     */
    suspend fun getAsync(URL: String, expectedSizeMax: Long, token: String? = null, token2: String? = null): Pair<DownloadResult, ByteArray> {
        val request = createNewRequest(URL, emptyMap(), noCache = false).apply {
            token?.let { header("Authorization", "Bearer $it") }
            token2?.let { header("Authorization", it) }
        }.build()
        return call(request, expectedSizeMax)
    }

    /** Posts [body] as JSON and reads the answer into memory. */
    suspend fun post(url: String, body: JsonElement, headers: Map<String, String> = emptyMap()): Pair<DownloadResult, ByteArray> {
        val request = createNewRequest(url, headers, noCache = true)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        return call(request, -1L)
    }

    private suspend fun call(request: Request, expectedSizeMax: Long): Pair<DownloadResult, ByteArray> = try {
        httpClient.newCall(request).await().use { response ->
            val result = response.toDownloadResult()
            val bytes = if (result is DownloadResult.Downloaded) response.body.bytes() else ByteArray(0)
            if (expectedSizeMax > 0 && bytes.size > expectedSizeMax) {
                DownloadResult.Failed("Response is too long: ${bytes.size} bytes, at most $expectedSizeMax expected") to ByteArray(0)
            } else {
                result to bytes
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: IOException) {
        e.toDownloadResult(request.url.toString()) to ByteArray(0)
    }
}

/** Suspends until the call answers; cancelling the coroutine cancels the call. */
suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) = continuation.resume(response) { response.close() }

        override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)
    })
}
