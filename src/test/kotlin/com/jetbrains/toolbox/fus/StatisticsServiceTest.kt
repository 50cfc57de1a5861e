/*
 * Starts an HTTP server on a loopback port that answers the assistant request with a fixed XML
 * body and records every event-log upload, then builds a real settings manager and download
 * manager aimed at it. The test fetches the assistant through the provider, checks which events it
 * admits, and uploads a report signed with the assistant's token. Because the server answers the
 * first upload with 200 and every later one with 403, sending the same request twice must give a
 * success and then an HTTP failure. The server and the coroutine scope are shut down after each
 * test.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.lion3.LogEventAction
import com.jetbrains.fus.reporting.model.lion3.LogEventGroup
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusRecord
import com.jetbrains.fus.reporting.model.lion3.ValidatedFusReport
import com.jetbrains.toolbox.FusAssistantProviderImpl
import com.jetbrains.toolbox.HttpRequest
import com.jetbrains.toolbox.HttpResult
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.network.CertificateManagerImpl
import com.jetbrains.toolbox.network.DownloadManagerImpl
import com.jetbrains.toolbox.network.ProxyAuthenticator
import com.jetbrains.toolbox.network.UntrustedCertificateHandlerImpl
import com.jetbrains.toolbox.request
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
import kotlin.test.assertNotNull
import kotlin.test.assertNull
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

/** The statistics job against a local stand-in of the statistics service: its assistant, then a report upload. */
class StatisticsServiceTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Each entry holds the Authorization header of one upload (null if it has none) and the
     * decoded request body. The size of this list decides which status the server sends back.
     */
    private val uploads = mutableListOf<Pair<String?, String>>()
    /**
     * Port 0 lets the system pick a free loopback port, which is read back through server.address.
     * A backlog of 0 takes the system default.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // The reply carries token-1 and one admitted group, toolbox.ui at version 3. The
        // validation checks below depend on exactly this group and version.
        createContext("/statistics/1.0/assistant") { exchange ->
            val body = """<assistant jwt="token-1" prompt="true"><group id="toolbox.ui" version="3"/></assistant>""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        createContext("/statistics/1.0/event-log") { exchange ->
            uploads += exchange.requestHeaders.getFirst("Authorization") to exchange.requestBody.readBytes().decodeToString()
            // The first upload gets 200 and every later one gets 403. A length of -1 means no
            // response body, so the exchange is closed without writing one.
            exchange.sendResponseHeaders(if (uploads.size == 1) 200 else 403, -1)
            exchange.close()
        }
        start()
    }
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Built from the bound address so the settings carry the real port; the assistant and
     * event-log paths are appended under /statistics.
     */
    private val endpoint = "http://${server.address.hostString}:${server.address.port}/statistics"

    @AfterTest
    fun stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0)
        scope.cancel()
    }

    /**
     * All session fields are fixed and the action is always "opened". Only the group id and
     * version vary, and those are what the assistant filters on.
     */
    private fun event(group: String, version: String) =
        LogEvent(1, "session", "1.0", "0", 0, LogEventGroup(group, version), LogEventAction("opened"))

    @Test
    fun `the service's assistant admits only its groups and the report goes up signed with its token`() = runBlocking<Unit> {
        val fileSystem = FileSystem.SYSTEM
        val settings = SettingsManagerImpl(SettingsStorage(dir.toOkioPath() / ".settings.json", fileSystem))
        // The proxy is disabled and the statistics endpoint is set to this server before any
        // manager is built from the settings.
        settings.updateSettings { it.copy(proxy = ProxySettings(ProxyType.Disabled), internal = it.internal.copy(statisticsEndpoint = endpoint)) }
        // The interceptor passes each request on unchanged. The certificate store lives in the
        // temp folder, and the list arguments are empty.
        val manager = DownloadManagerImpl(
            settings, CertificateManagerImpl(settings, dir.toOkioPath() / "cacerts", UntrustedCertificateHandlerImpl()),
            ProxyAuthenticator(settings) {}, emptyList(), Interceptor { it.proceed(it.request()) }, emptyList(), emptyList(),
            StandardPaths, fileSystem, Clock.System, Dispatcher(), scope,
        )

        // assertNotNull returns the non-null assistant, so the checks below use it directly.
        val assistant = assertNotNull(FusAssistantProviderImpl("device", manager, settings).getFusAssistant())
        assertEquals("token-1", assistant.jwt)
        // Only the exact group and version from the reply pass. The same group at version 2, and
        // group "other" at version 3, are both rejected with null.
        assertNotNull(assistant.validateEvent(event("toolbox.ui", "3")))
        assertNull(assistant.validateEvent(event("toolbox.ui", "2")))
        assertNull(assistant.validateEvent(event("other", "3")))

        val report = ValidatedFusReport("TB", "device", "TB", false, listOf(ValidatedFusRecord(listOf(event("toolbox.ui", "3")))))
        // A PUT to the event-log path carrying the assistant's token. The same built request is
        // sent twice below.
        val upload = HttpRequest.put("$endpoint/1.0/event-log").authorizationHeader(assistant.jwt).content(report).build()
        assertIs<HttpResult.Success<*>>(manager.request(upload))
        // single() also proves that exactly one upload has reached the server so far. The token
        // arrives in Bearer form.
        assertEquals("Bearer token-1", uploads.single().first)
        assert(uploads.single().second.contains("\"opened\""))
        // The second send is the server's second upload, answered with 403, so the manager reports
        // an HTTP failure.
        assertIs<HttpResult.HttpFailure>(manager.request(upload))
    }
}
