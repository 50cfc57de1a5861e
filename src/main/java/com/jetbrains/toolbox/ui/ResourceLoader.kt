package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.network.DownloadManager
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.jetbrains.crystal.ExternalResourceLoader

/**
 * Loads the pictures that HTML text in the UI links to, through the program's download manager (its proxy,
 * certificates and headers).
 */
class ResourceLoader(private val downloadManager: DownloadManager) : ExternalResourceLoader {
    override suspend fun load(url: String): ByteArray = withContext(Dispatchers.IO) {
        downloadManager.execute(Request.Builder().url(url).build()).use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            response.body.bytes()
        }
    }
}
