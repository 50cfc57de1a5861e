package com.jetbrains.toolbox.network

/**
 * The result of an HTTP HEAD request.
 */
sealed class HeadResult {
  /**
   * The request was successful.
   *
   * @property contentLength the length of the content, if available
   */
  class Ok(val contentLength: Long?, val etag: String? = null) : HeadResult()

  /**
   * The request was redirected.
   */
  data object Redirect : HeadResult()

  /**
   * The resource was not modified.
   */
  data object NotModified : HeadResult()

  /**
   * The request failed.
   */
  data object Error : HeadResult()
}
