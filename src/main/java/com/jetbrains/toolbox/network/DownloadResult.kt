package com.jetbrains.toolbox.network

/**
 * Represents the result of a download operation.
 *
 * This sealed class provides type-safe download results with different outcomes
 * depending on the success, failure, cancellation, or special HTTP status codes
 * during the download process.
 */
sealed class DownloadResult {
    /**
     * Indicates whether the download operation was successfully completed.
     *
     * @return true if the download succeeded, false otherwise.
     */
    abstract val isSuccessful: Boolean

    /**
     * Represents an error during the download operation.
     */
    interface Error {
        /**
         * A human-readable error message describing what went wrong.
         */
        val error: String
    }

    /**
     * Indicates a failure during the download operation.
     *
     * @property error Human-readable error message.
     * @property code The optional HTTP status code associated with the failure.
     * @property hasHeaders True if response headers were received before the failure.
     * @property lastModified LastModified header value, if available.
     * @property eTag ETag header value, if available.
     */
    data class Failed(
        override val error: String,
        val code: Int? = null,
        private val hasHeaders: Boolean = false,
        private val lastModified: String? = null,
        private val eTag: String? = null
    ) : DownloadResult(), Error {
        /**
         * Always false, even when an HTTP code or headers arrived; those fields only show how far
         * the request got.
         */
        override val isSuccessful: Boolean = false
    }

    /**
     * Successful download result containing metadata.
     *
     * @property supportRanges Whether the server supports range requests (optional).
     * @property lastModified Value of the Last-Modified response header (optional).
     * @property eTag ETag response header (optional).
     * @property contentRange Content-Range response header (optional).
     * @property contentType MIME type of the downloaded file (optional).
     * @property downloadedSize Total size of the downloaded content in bytes.
     * @property fromCache True when a complete earlier download was reused and nothing was fetched.
     */
    data class Downloaded(
        private val supportRanges: Boolean?,
        private val lastModified: String?,
        val eTag: String?,
        private val contentRange: String?,
        val contentType: String?,
        private val downloadedSize: Long,
        val fromCache: Boolean = false,
    ) : DownloadResult() {
        override val isSuccessful: Boolean = true
    }

    /**
     * Indicates that the download was interrupted before completion.
     */
    data object Cancelled : DownloadResult() {
        /**
         * Not an Error, so cancellation carries no message and does not match an Error check as
         * Failed and NotConnected do.
         */
        override val isSuccessful: Boolean = false
    }

    /**
     * The requested resource has not changed since the cached version.
     */
    data object NotModified : DownloadResult() {
        /**
         * Counts as success even though nothing was fetched: the cached copy is still current, so
         * an isSuccessful check treats it like Downloaded.
         */
        override val isSuccessful: Boolean
            get() = true
    }

    /**
     * No internet connection is available.
     */
    data class NotConnected(
        override val error: String
    ) : DownloadResult(), Error {
        /**
         * Kept apart from Failed so a missing connection can be told from a server or transfer
         * failure; the message still comes through Error.
         */
        override val isSuccessful: Boolean = false
    }
}
