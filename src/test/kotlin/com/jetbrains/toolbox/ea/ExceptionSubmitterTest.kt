/*
 * Runs the exception submitter, as eaModule builds it, against a local report service in a JUnit
 * temporary folder, with real settings and download managers. It checks that a submitted exception
 * reaches the URL named in settings and that the id the service assigns is returned. The service
 * writes each report to a text file named by its id, which the test reads back to find the stack
 * trace.
 */
package com.jetbrains.toolbox.ea

import com.jetbrains.toolbox.EuaConfig
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.network.CertificateManagerImpl
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadManagerImpl
import com.jetbrains.toolbox.network.ProxyAuthenticator
import com.jetbrains.toolbox.network.UntrustedCertificateHandlerImpl
import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.SettingsStorage
import java.nio.file.Path
import kotlin.io.path.readText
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
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import servers.LocalExceptionReportService

class ExceptionSubmitterTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Lazy, so the folder JUnit injects into dir is set before the service is created.
     */
    private val service by lazy { LocalExceptionReportService(dir.resolve("reports").toFile()) }
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Runs after each test: it closes the report service and cancels the scope the download
     * manager was given.
     */
    @AfterTest
    fun stop() {
        service.close()
        scope.cancel()
    }

    @Test
    fun `a report goes to the service that the setting names, and the service's report id comes back`() = runBlocking {
        val fileSystem = FileSystem.SYSTEM
        val settings = SettingsManagerImpl(SettingsStorage(dir.toOkioPath() / ".settings.json", fileSystem))
        // The proxy is disabled so the request goes straight to the local service, and
        // exceptionReportUrl points the submitter at that service.
        settings.updateSettings { it.copy(proxy = ProxySettings(ProxyType.Disabled), internal = it.internal.copy(exceptionReportUrl = service.url)) }
        val downloads = DownloadManagerImpl(
            settings, CertificateManagerImpl(settings, dir.toOkioPath() / "cacerts", UntrustedCertificateHandlerImpl()),
            ProxyAuthenticator(settings) {}, emptyList(), Interceptor { it.proceed(it.request()) }, emptyList(), emptyList(),
            StandardPaths, fileSystem, Clock.System, Dispatcher(), scope,
        )
        // The submitter as the program's module builds it.
        val submitter = koinApplication(createEagerInstances = false) {
            // The extra module supplies the device id, settings, download manager and EuaConfig
            // for eaModule's definitions, so only the report endpoint differs from the program's
            // setup.
            modules(eaModule, module {
                single(named("deviceId")) { "device-1" }
                single<SettingsManager> { settings }
                single<DownloadManager> { downloads }
                single { EuaConfig("eua", "eua", "eua.html", false) }
            })
        }.koin.get<ExceptionSubmitter>()

        val id = submitter.submit(ExceptionData(IllegalStateException("broken")))

        // The first report the fresh service stores gets id 1, which is also its file name.
        assertEquals(1, id)
        val report = dir.resolve("reports/1.txt").readText()
        assertTrue("error.stacktrace: java.lang.IllegalStateException: broken" in report, report)
    }
}
