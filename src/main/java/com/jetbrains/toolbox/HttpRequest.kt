/*
 * Builder collects headers and an optional JSON body, and build copies them into an immutable
 * HttpRequest. The request extension turns that into an OkHttp call and executes it through the
 * download manager. It reads the body text and sorts the outcome into HttpResult: a 2xx answer, an
 * HTTP failure, or an IOException.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.network.BasicDownloadManager
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.serializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** One HTTP call with a JSON body, run through a download manager's session by [request]. */
class HttpRequest private constructor(
    val method: String,
    val url: String,
    val headers: Map<String, String>,
    val jsonBody: String?,
) {
    class Builder(private val method: String, private val url: String) {
        private val headers = LinkedHashMap<String, String>()
        @PublishedApi internal var jsonBody: String? = null

        /** Signs the request with a bearer token; a null token leaves it unsigned. */
        fun authorizationHeader(token: String?): Builder = apply {
            // Setting the header again replaces it, and request applies each entry with header(),
            // which replaces any header of the same name.
            if (token != null) headers["Authorization"] = "Bearer $token"
        }

        inline fun <reified T> content(value: T): Builder = apply {
            // The body is serialized right away with jsonx. The reified static type T picks the
            // serializer, and a second call replaces the earlier body.
            jsonBody = jsonx.encodeToString(serializer<T>(), value)
        }

        /**
         * toMap copies the headers, so later changes to the builder do not reach a request that
         * was already built.
         */
        fun build(): HttpRequest = HttpRequest(method, url, headers.toMap(), jsonBody)
    }

    companion object {
        /**
         * PUT is the only method with a factory here.
         */
        fun put(url: String): Builder = Builder("PUT", url)
    }
}

class HttpResponse<T>(val code: Int, val body: T)

/** How an [HttpRequest] ended: an answer, a refusal from the server, or no answer at all. */
sealed interface HttpResult<out T> {
    data class Success<T>(val value: T) : HttpResult<T>

    /**
     * The message is the response body text, not the HTTP reason phrase.
     */
    data class HttpFailure(val code: Int, val message: String) : HttpResult<Nothing>

    data class NetworkFailure(val error: IOException) : HttpResult<Nothing>
}

suspend fun BasicDownloadManager.request(request: HttpRequest): HttpResult<HttpResponse<String>> {
    // With no JSON body the RequestBody is null, and OkHttp's method() rejects a null body for
    // methods such as PUT and POST.
    val body = request.jsonBody?.toRequestBody("application/json; charset=utf-8".toMediaType())
    val okRequest = Request.Builder().url(request.url).method(request.method, body)
        .apply { request.headers.forEach { (name, value) -> header(name, value) } }
        .build()
    return try {
        // The body is read on Dispatchers.IO even when the call fails, so HttpFailure carries the
        // server's text. Only an IOException becomes NetworkFailure.
        execute(okRequest).use { response ->
            val text = withContext(Dispatchers.IO) { response.body.string() }
            // isSuccessful means a 2xx code. For example, 204 gives a Success with empty text, and
            // 404 gives HttpFailure(404, body).
            if (response.isSuccessful) HttpResult.Success(HttpResponse(response.code, text))
            else HttpResult.HttpFailure(response.code, text)
        }
    } catch (e: IOException) {
        HttpResult.NetworkFailure(e)
    }
}
