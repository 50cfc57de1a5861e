/*
 * Suspending contract that maps a downloaded feed result to a filtered result or to null.
 */
package com.jetbrains.toolbox

interface FeedFilterManager {
    suspend fun filter(result: ApplicationFeedDownloaderResult): ApplicationFeedDownloaderResult?
}
