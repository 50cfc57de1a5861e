package com.jetbrains.toolbox

import java.io.File
import java.time.Duration

interface DownloadManager {
    val downloadDirectory: File

    fun createSession(): DownloadSession
    fun cleanupDownloadDirectory(force: Boolean)

    /**
     * Wraps progress of the actions with the download context.
     */
    fun registerDownload(url: String, progress: ActionProgress): ActionProgress

    val networkDownloadTimeout: Duration

    val fileDownloader: FileDownloader
}
