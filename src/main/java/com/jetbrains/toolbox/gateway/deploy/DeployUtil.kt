package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.security.sha256
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.withSession
import okio.FileSystem
import okio.Path

object DeployUtil {
    /**
     * Downloads [url] to [target] unless a file with the [sha256] checksum is already there; throws when the
     * download fails or the checksum of what arrived differs.
     */
    suspend fun downloadFile(fileSystem: FileSystem, downloadManager: DownloadManager, url: String, sha256: String, target: Path) {
        fun matches() = fileSystem.exists(target) && fileSystem.sha256(target).toHexString().equals(sha256, ignoreCase = true)
        if (matches()) return
        target.parent?.let { fileSystem.createDirectories(it) }
        val result = downloadManager.withSession { downloadManager.fileDownloader.getFile(url, target, -1L, ActionProgress()) }
        check(result.isSuccessful) { "Failed to download '$url': $result" }
        if (!matches()) {
            fileSystem.delete(target)
            error("Checksum mismatch of '$url', expected $sha256")
        }
    }
}
