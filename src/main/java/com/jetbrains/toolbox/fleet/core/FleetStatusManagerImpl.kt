/*
 * Two private OkHttpClient extensions send plain-HTTP requests to a host-and-path string. get
 * returns the body text of a successful response, or logs the status and returns null. post sends
 * an optional body with a CSRF token header and reports only whether the response succeeded.
 */
package com.jetbrains.toolbox.fleet.core

import com.jetbrains.toolbox.network.await

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.tinylog.kotlin.Logger

private suspend fun OkHttpClient.get(url: String): String? {
    val request = Request.Builder().url("http://$url").get().build()
    val response = newCall(request).await()
    response.use {
        if (response.isSuccessful) {
            return response.body?.use {
                it.string()
            }
        } else {
            Logger.warn("Request to $url failed with exit code: ${response.code}: ${response.message}")
        }
    }
    return null
}

private suspend fun OkHttpClient.post(url: String, csrf: String, body: String? = null) : Boolean {
    val CSRF_TOKEN = "Fleet-CSRF-Token"
    val requestBuilder = Request.Builder()
        .url("http://$url")
    // A null body becomes an empty request body, because OkHttp's post requires a non-null body.
    val requestBody = body?.toRequestBody() ?: ByteArray(0).toRequestBody()
    val request = requestBuilder.post(requestBody).header(CSRF_TOKEN, csrf).build()
    newCall(request).await().use { response ->
        return response.isSuccessful
    }
}
