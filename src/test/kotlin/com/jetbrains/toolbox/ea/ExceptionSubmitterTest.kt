package com.jetbrains.toolbox.ea

import com.jetbrains.toolbox.EuaConfig
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.network.CertificateManagerImpl
import com.jetbrains.toolbox.network.DownloadManagerImpl
import com.jetbrains.toolbox.network.ProxyAuthenticator
import com.jetbrains.toolbox.network.UntrustedCertificateHandlerImpl
import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.SettingsStorage
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.zip.GZIPInputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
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

class ExceptionSubmitterTest {
    @TempDir
    lateinit var dir: Path

    private var form = ""
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/report") { exchange ->
            form = GZIPInputStream(exchange.requestBody).readBytes().decodeToString()
            val body = "4242".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val scope = CoroutineScope(Dispatchers.IO)

    @AfterTest
    fun stop() {
        server.stop(0)
        scope.cancel()
    }

    @Test
    fun `an exception report is sent gzipped and the server's report id comes back`() = runBlocking {
        val fileSystem = FileSystem.SYSTEM
        val settings = SettingsManagerImpl(SettingsStorage(dir.toOkioPath() / ".settings.json", fileSystem))
        settings.updateSettings { it.copy(proxy = ProxySettings(ProxyType.Disabled)) }
        val downloads = DownloadManagerImpl(
            settings, CertificateManagerImpl(settings, dir.toOkioPath() / "cacerts", UntrustedCertificateHandlerImpl()),
            ProxyAuthenticator(settings) {}, emptyList(), Interceptor { it.proceed(it.request()) }, emptyList(), emptyList(),
            StandardPaths, fileSystem, Clock.System, Dispatcher(), scope,
        )
        val submitter = ExceptionSubmitterImpl(
            "device-1", downloads, EuaConfig("eua", "eua", "eua.html", false),
            "http://${server.address.hostString}:${server.address.port}/report",
        )

        val id = submitter.submit(ExceptionData(IllegalStateException("broken")))

        assertEquals(4242, id)
        assertTrue("IllegalStateException" in java.net.URLDecoder.decode(form, Charsets.UTF_8), form)
    }
}
