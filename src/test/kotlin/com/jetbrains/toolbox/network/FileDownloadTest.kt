/*
 * Tests that the file downloader of DownloadManagerImpl resumes a partly written file with a Range
 * request, and that it reports a refused resume as NotConnected rather than Downloaded. The
 * loopback server serves "hello, world" from the byte offset in the Range header, answering 206
 * with Content-Range for a nonzero offset, and records every Range it sees. Its /busy path always
 * answers 503. resumeDownload seeds the target with its first five bytes and builds the whole
 * manager on a settings file in the test's temp directory.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.SettingsStorage
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir

class FileDownloadTest {
    @TempDir
    lateinit var dir: Path

    private val content = "hello, world"
    private val ranges = mutableListOf<String?>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/file") { exchange ->
            val range = exchange.requestHeaders.getFirst("Range")
            ranges += range
            // "bytes=5-" gives offset 5, and a missing header gives 0, which serves the whole
            // file.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            val body = content.substring(from).toByteArray()
            // For offset 5 the body is ", world" and the header reads "bytes 5-11/12", where 12 is
            // the full content length.
            if (from > 0) exchange.responseHeaders.add("Content-Range", "bytes $from-${content.length - 1}/${content.length}")
            exchange.sendResponseHeaders(if (from > 0) 206 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // A length of -1 sends the 503 with no body.
        createContext("/busy") { exchange -> exchange.sendResponseHeaders(503, -1); exchange.close() }
        start()
    }
    /**
     * Carries the manager's background work and is cancelled in stop, so no coroutine outlives the
     * test.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    @AfterTest
    fun stop() {
        server.stop(0)
        scope.cancel()
    }

    /**
     * A getter, because a property initializer would read dir before the temp directory is
     * injected.
     */
    private val target get() = dir.toOkioPath() / "file"

    /** Downloads [path] of the test server into [target], which already holds the first five bytes. */
    private suspend fun resumeDownload(path: String): DownloadResult {
        val fileSystem = FileSystem.SYSTEM
        val settings = SettingsManagerImpl(SettingsStorage(dir.toOkioPath() / ".settings.json", fileSystem))
        // With the proxy disabled, requests to the loopback server go direct.
        settings.updateSettings { it.copy(proxy = ProxySettings(ProxyType.Disabled)) }
        val manager = DownloadManagerImpl(
            settings, CertificateManagerImpl(settings, dir.toOkioPath() / "cacerts", UntrustedCertificateHandlerImpl()),
            ProxyAuthenticator(settings) {}, emptyList(), Interceptor { it.proceed(it.request()) }, emptyList(), emptyList(),
            StandardPaths, fileSystem, Clock.System, Dispatcher(), scope,
        )
        fileSystem.write(target) { writeUtf8("hello") }
        val url = "http://${server.address.hostString}:${server.address.port}$path"
        // The expected size is the full 12 bytes while five are already on disk, so 7 bytes remain
        // to fetch.
        return manager.withSession { manager.fileDownloader.getFile(url, target, content.length.toLong(), ActionProgress()) }
    }

    @Test
    fun `a partial download is resumed where it stopped`() = runBlocking {
        val result = resumeDownload("/file")

        assertIs<DownloadResult.Downloaded>(result)
        assertEquals(content, FileSystem.SYSTEM.read(target) { readUtf8() })
        // Exactly one request, starting at the byte after the five already present.
        assertEquals(listOf<String?>("bytes=5-"), ranges)
    }

    @Test
    fun `a resumed download that the server refuses is not reported as downloaded`() = runBlocking<Unit> {
        val result = resumeDownload("/busy")

        assertIs<DownloadResult.NotConnected>(result)
    }
}
