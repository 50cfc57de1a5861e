/*
 * Starts the whole program through createToolboxApplication with its data, cache and system
 * folders moved into a temporary folder, then checks what the command line and settings lead to:
 * protocol links from the first and a second instance, settings flags stored at start, an
 * organisation's sign-in block that survives --onboarding-finished, and statistics uploads that
 * stop after opting out. Each test builds its instance through start, which keeps the instance's
 * Koin container. After each test, stop cancels the container's coroutine scope and stops the
 * global Koin context.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.JetBrainsAnalytics
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.ipc.IpcInstanceFactory
import com.jetbrains.toolbox.log.BootstrapLogger
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.Onboarding
import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.SettingsStorage
import com.jetbrains.toolbox.settings.StorageManager
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.tinylog.writers.Writer

/** The program's instance as the start path makes it (after the start lock), on a temporary data folder. */
class ToolboxApplicationTest {
    @TempDir
    lateinit var dir: Path

    private val data get() = dir.toOkioPath()
    private val launcher = "/opt/program/bin/launcher"
    /**
     * Set by start once creation succeeds; if creation fails, stop only calls stopKoin.
     */
    private var koin: Koin? = null

    /**
     * The arguments follow the launcher path, which takes the place of the executable in the
     * command line; assertIs fails the test unless creation returned Success.
     */
    private fun start(vararg args: String): ToolboxApplicationImpl {
        // Delegates to StandardPaths and replaces only these three locations; any other path stays
        // the standard one.
        val paths = object : WellKnownPaths by StandardPaths {
            override val toolboxDataLocation = data
            override val toolboxCacheLocation = data / "cache"
            override val toolboxSystemDataLocation = data / "system"
        }
        // The settings file sits in the same temporary data folder, so settings written there
        // before start are read at launch.
        val bootstrap = ToolboxApplicationBootstrapDependencies(paths, data / ".settings.json", FileSystem.SYSTEM)
        // Self-update is turned off so that the instance does not try to update itself.
        val result = createToolboxApplication(CommandLine(arrayOf(launcher, *args)), bootstrap, javaClass.classLoader, enableToolboxUpdate = false)
        return (assertIs<ToolboxApplicationCreationResult.Success>(result).toolboxApplication as ToolboxApplicationImpl).also { koin = it.koin }
    }

    @AfterTest
    fun stop() {
        // Cancels the application's scope so its coroutines do not keep running into the next
        // test.
        koin?.get<CoroutineScope>()?.cancel()
        stopKoin()
    }

    @Test
    fun `a link on the command line and one from a second instance reach the protocol handler`() = runBlocking<Unit> {
        // The link on the command line turns internal mode on, and the wait below passes once the
        // settings flow shows it.
        val app = start("jetbrains://toolbox/internal/enable")
        val settings = app.koin.get<SettingsManager>()
        withTimeout(10.seconds) { settings.settings.first { it.internal.enabled } }

        // A logger with no expected writers whose configureTinyLog throws, so the IPC code can be
        // built without configuring tinylog.
        val logger = object : BootstrapLogger(CommandLine(emptyArray())) {
            override fun getExpectedWriters(): List<Class<out Writer>> = emptyList()
            override fun configureTinyLog(appFlavor: AppFlavor): okio.Path = throw IllegalStateException("not started in tests")
        }
        // The IPC folder is under the temporary data folder and is tied to this process's pid.
        val ipc = IpcInstanceFactory(logger, ProcessHandle.current().pid(), data / "ipc")
        // The main side starts listening with the app as its target before the second instance
        // sends, so the message has a receiver.
        ipc.main().startIpc(app)
        // A second instance forwards its own command line with the disable link; a result of 0 is
        // expected, and the settings flow must then show internal mode off.
        val answer = ipc.secondary().sendToMain(false, CommandLine(arrayOf(launcher, "jetbrains://toolbox/internal/disable")))
        assertEquals(0, answer.result)
        withTimeout(10.seconds) { settings.settings.first { !it.internal.enabled } }
    }

    @Test
    fun `settings given on the command line are stored at the start`() {
        try {
            val koin = start("--minimize", "--statistics-allowed", "--graphics-api=software", "--onboarding-finished", "--auto-update=true").koin
            val settings = koin.get<SettingsManager>().settings.value
            assertEquals(true, settings.statistics.enabled)
            assertEquals(true, settings.tools.updateAllAutomatically)
            assertEquals(GraphicsApi.Software, settings.internal.graphicsApi)
            // --graphics-api=software also sets the process-wide skiko.renderApi property, which
            // the finally block clears so that later tests do not inherit it.
            assertEquals("SOFTWARE", System.getProperty("skiko.renderApi"))
            assertEquals(true, koin.get<StorageManager>().storage.value.onboarding.isTechnicalOnboardingFinished)
        } finally {
            System.clearProperty("skiko.renderApi")
        }
    }

    @Test
    fun `an organisation's sign-in block outlasts --onboarding-finished`() {
        // The stored block is written before start, so the instance reads it at launch; the
        // expected result keeps technical onboarding unfinished despite the flag.
        FileSystem.SYSTEM.write(data / ".storage.json") { writeUtf8("""{"onboarding": {"enterprise_blocked_screen": true}}""") }
        val onboarding = start("--minimize", "--onboarding-finished").koin.get<StorageManager>().storage.value.onboarding
        assertEquals(Onboarding(isTechnicalOnboardingFinished = false, isEnterpriseBlockedScreen = true), onboarding)
    }

    @Test
    fun `statistics are sent until the user opts out in the settings`() = runBlocking<Unit> {
        val uploads = AtomicInteger()
        // The assistant endpoint answers with the id and version of every counter and state group
        // the program declares.
        val groups = (Fus.Counters.groups + Fus.States.groups).joinToString("") { "<group id=\"${it.id}\" version=\"${it.groupVersion}\"/>" }
        // Loopback only, on a port the system picks.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/statistics/1.0/assistant") { exchange ->
                val body = """<assistant jwt="token" prompt="false">$groups</assistant>""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            createContext("/statistics/1.0/event-log") { exchange ->
                uploads.incrementAndGet()
                // A length of -1 sends a reply with no body; each call to this endpoint counts as
                // one upload.
                exchange.sendResponseHeaders(200, -1)
                exchange.close()
            }
            start()
        }
        try {
            // Statistics enabled, no proxy and the endpoint pointed at the local server are stored
            // before start, so the first launch already uses them.
            SettingsStorage(data / ".settings.json", FileSystem.SYSTEM).writeSettings(SelfSettings().let {
                it.copy(statistics = it.statistics.copy(enabled = true), proxy = ProxySettings(ProxyType.Disabled),
                    internal = it.internal.copy(statisticsEndpoint = "http://${server.address.hostString}:${server.address.port}/statistics"))
            })
            val koin = start("--minimize").koin
            val analytics = koin.get<JetBrainsAnalytics>()
            // forceSend is repeated every 100 ms until the event-log endpoint has counted an
            // upload, for up to 20 seconds.
            withTimeout(20.seconds) { while (uploads.get() == 0) { analytics.forceSend(); delay(100) } }

            koin.get<SettingsManager>().updateSettings { it.copy(statistics = it.statistics.copy(enabled = false)) }
            // Waits until the settings change has turned analytics off before the upload count is
            // read.
            withTimeout(10.seconds) { while (analytics.enabled) delay(10) }
            val sent = uploads.get()
            // An event logged and sent after opting out must leave the upload count unchanged.
            analytics.logger.log(Fus.Counters.Performance.heartbeat)
            analytics.forceSend()
            assertEquals(sent, uploads.get())
        } finally {
            server.stop(0)
        }
    }
}
