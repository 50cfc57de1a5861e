package com.jetbrains.toolbox.network.util

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import okhttp3.OkHttpClient

fun OkHttpClient.Builder.setupTimeouts(
  timeout: Duration,
): OkHttpClient.Builder {
  // only timeouts above 10 seconds override the builder's values
  if (timeout > 10.seconds) {
    readTimeout(timeout)
    connectTimeout(timeout)
  }

  return this
}
