/*
 * Builds OkHttp clients and requests for downloads, and maps their outcomes. Clients from
 * newHttpClientBuilder share one connection pool. setupCustomHeaders adds an interceptor that
 * merges contributor headers into each request, and createNewRequest sets the User-Agent and can
 * force a network fetch. Responses and IO exceptions map to DownloadResult variants, with
 * throttling, server errors and connection problems reported as NotConnected rather than Failed.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.Build
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.tinylog.kotlin.Logger

/**
 * At most 2 idle connections are kept, each evicted after 1 minute idle.
 */
private val connectionPool = ConnectionPool(2, 1, TimeUnit.MINUTES)

/** A client builder that shares the connection pool of all the program's clients. */
internal fun newHttpClientBuilder(): OkHttpClient.Builder = OkHttpClient.Builder().connectionPool(connectionPool)

fun OkHttpClient.Builder.setupCustomHeaders(contributors: List<CustomHeaderContributor>) = addInterceptor { chain ->
  chain.request().newBuilder().apply {
    // Headers are recomputed for every request, so contributor changes apply to later requests;
    // addHeader appends rather than replaces existing values.
    allHeadersFrom(contributors).forEach { (header, value) ->
      addHeader(header, value)
    }
  }.build().let { req ->
    try {
      chain.proceed(req)
    } catch (e: IllegalStateException) {
      // A closed cache surfaces as IllegalStateException; rethrowing it as IOException lets it be
      // handled like other network failures.
      if (e.message == "cache is closed") throw IOException(e.message, e) else throw e
    }
  }
}

fun createNewRequest(url: String, headers: Map<String, String>, noCache: Boolean): Request.Builder {
  return Request.Builder()
    .url(url)
    .header(
      "User-Agent",
      Build.userAgent
    ).also { if (noCache) it.cacheControl(CacheControl.FORCE_NETWORK) }
    .apply {
      headers.forEach { (k, v) ->
        addHeader(k, v)
      }
    }
}

/**
 * Size falls back from the given value to Content-Length, then 0; a null size with no header gives
 * 0.
 */
private fun Response.downloaded(size: Long?) = DownloadResult.Downloaded(
  null,
  header("Last-Modified"),
  header("ETag"),
  null,
  header("Content-Type"),
  size ?: header("Content-Length")?.toLongOrNull() ?: 0,
)

/**
 * Uses the network response code when present, so a conditional request revalidated by the cache
 * is seen as 304 even though the cached response reports 200.
 */
fun Response.toDownloadResult(
  size: Long? = null,
  ignoreNotModified: Boolean = false,
): DownloadResult = (networkResponse?.code ?: code).let { code ->
  when {
    code in 200..299 -> downloaded(size)
    code == 304 -> {
      if (ignoreNotModified) {
        Logger.debug("Ignoring 304 Not Modified response for ${request.url}")
        downloaded(size)
      } else {
        DownloadResult.NotModified
      }
    }

    code == 400 -> {
      Logger.warn("Bad Request: ${request.url} Headers:")
      Logger.debug(request.headers.toString())
      DownloadResult.Failed("Bad Request", code)
    }

    code == 401 -> DownloadResult.Failed("Authorization required", code)
    code == 403 -> DownloadResult.Failed("Forbidden", code)
    code == 404 -> DownloadResult.Failed("${request.url} not found", code)
    code == 416 -> DownloadResult.Failed("Range error", code)
    code == 429 -> DownloadResult.NotConnected("Request throttled")
    code == 451 -> DownloadResult.Failed(header("error-message") ?: message, code)
    code in 500..599 -> DownloadResult.NotConnected("Server error")
    else -> DownloadResult.Failed("Unexpected HTTP status code ${this.code}", code)
  }
}

internal fun IOException.toDownloadResult(url: String): DownloadResult {
  val details = when (this) {
    is ConnectException -> "Connection to $url failed: $message"
    is UnknownHostException -> "Host $url not found: $message"
    is SocketTimeoutException -> "Connection to $url timed out: $message"
    else -> message ?: "Unknown IO error $this"
  }
  return DownloadResult.NotConnected(details)
}
