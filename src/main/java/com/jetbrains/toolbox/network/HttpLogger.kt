/*
 * An OkHttp interceptor that logs each request and its response at info level, tagged "network" or
 * "cache" depending on the factory used. At None it only forwards the call. From the Headers level
 * up it also lists headers, masking credential and cookie values.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response
import org.tinylog.kotlin.Logger

class HttpLogger private constructor(
  private val type: String,
  private val level: HttpLoggingVerbosity,
) : Interceptor {
  companion object {
    fun network(level: HttpLoggingVerbosity) = HttpLogger("network", level)

    fun app(level: HttpLoggingVerbosity) = HttpLogger("cache", level)

    private val SENSITIVE_HEADERS = setOf("authorization", "cookie", "set-cookie", "proxy-authorization")
  }

  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()

    if (level != HttpLoggingVerbosity.None) {
      StringBuilder()
        .append("$type request --> ${request.method} ${request.url}")
        .also { builder ->
          logHeaders(builder, request.headers)
        }
        .toString()
        .let(Logger::info)
    }

    // An exception from proceed propagates, so a failed call logs the request line but no response
    // line.
    val response = chain.proceed(request)

    if (level != HttpLoggingVerbosity.None) {
      StringBuilder()
        .append("$type response <-- ${response.code} ${response.message} ${request.url}")
        .also { builder ->
          logHeaders(builder, response.headers)
        }
        .toString()
        .let(Logger::info)
    }
    return response
  }

  private fun logHeaders(builder: StringBuilder, headers: Headers) {
    // Compares by enum declaration order, so levels declared after Headers also include headers.
    if (level >= HttpLoggingVerbosity.Headers) {
      builder.append('\n')
      // Names are compared lowercased, so "Authorization" and "AUTHORIZATION" both match the set.
      headers.forEach { header ->
        val value = if (header.first.lowercase() in SENSITIVE_HEADERS) {
          "[REDACTED]"
        } else {
          header.second
        }
        builder.append("${header.first}: $value").append('\n')
      }
    }
  }
}
