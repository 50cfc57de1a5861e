package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.network.await
import java.io.IOException
import okhttp3.Call
import okhttp3.Response

/**
 * Runs the call, and runs a fresh copy of it again after an IOException, at most [retries] times in all; the last
 * failure is thrown.
 */
suspend fun Call.awaitWithRetries(retries: Int): Response {
  var call = this
  repeat(retries - 1) {
    try {
      return call.await()
    } catch (_: IOException) {
      call = call.clone()
    }
  }
  return call.await()
}
