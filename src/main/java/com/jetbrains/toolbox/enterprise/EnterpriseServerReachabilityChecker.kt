/*
 * Probes the organisation server with a HEAD request: any HTTP answer, whatever its status, counts
 * as reachable, and an exception counts as unreachable.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.await
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.Request

/** Whether the organisation server answers at all. */
interface EnterpriseServerReachabilityChecker {
  suspend fun isReachable(serverUrl: String): Boolean
}

class EnterpriseServerReachabilityCheckerImpl(
  private val downloadManager: DownloadManager,
) : EnterpriseServerReachabilityChecker {
  override suspend fun isReachable(serverUrl: String): Boolean {
    val request = Request.Builder().url(serverUrl).header("User-Agent", Build.userAgent).head().build()
    return try {
      // use closes the response; its status is never read, so a 404 or 500 still gives true.
      downloadManager.createSession().httpClient.newCall(request).await().use { true }
    } catch (_: Exception) {
      // Rethrows a cancellation of the caller instead of reporting it as unreachable.
      currentCoroutineContext().ensureActive()
      false
    }
  }
}
