/*
 * Builds a fresh OkHttp client for each session. execute reuses the session found in the calling
 * coroutine's context and builds a new one only when there is none, so calls inside withSession
 * share one client. Each client reads the settings when it is built, so later setting changes
 * reach only sessions created afterwards. The file downloader is given this manager and downloads
 * through its sessions.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.network.reporter.FileDownloaderMetricsReporter
import com.jetbrains.toolbox.network.util.setupProxy
import com.jetbrains.toolbox.settings.SettingsManager
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.FileSystem
import okio.Path

/**
 * Builds a client for each session from the settings of the moment: proxy, trusted certificates,
 * custom headers, the region mapping, the accounts' [authInterceptors] and HTTP logging.
 */
class DownloadManagerImpl(
    private val settingsManager: SettingsManager,
    private val certificateManager: CertificateManager,
    private val proxyAuthenticator: ProxyAuthenticator,
    private val customHeaderContributors: List<CustomHeaderContributor>,
    private val proxySelector: Interceptor,
    private val authInterceptors: List<AuthInterceptor>,
    downloadReporters: List<FileDownloaderMetricsReporter>,
    wellKnownPaths: WellKnownPaths,
    fileSystem: FileSystem,
    private val clock: Clock,
    private val dispatcher: Dispatcher,
    coroutineScope: CoroutineScope,
) : DownloadManager {
    /**
     * Downloads go into a download subdirectory of the cache location.
     */
    override val downloadDirectory: Path = wellKnownPaths.toolboxCacheLocation / "download"

    override val networkDownloadTimeout: Duration = 30.minutes

    override val fileDownloader: FileDownloader = FileDownloaderImpl(this, fileSystem, coroutineScope, downloadReporters)

    override fun createSession(): DownloadSession = DownloadSession(createHttpClient())

    /**
     * A session made here is put into no context, so every call made outside a session builds and
     * uses its own client.
     */
    override suspend fun execute(request: Request): Response =
        (currentCoroutineContext()[DownloadSession] ?: createSession()).httpClient.newCall(request).await()

    private fun createHttpClient(): OkHttpClient {
        // The settings value is read once, so the proxy and the logging verbosity stay fixed for
        // this client's whole life.
        val settings = settingsManager.settings.value
        val logging = settings.advanced.httpLoggingVerbosity
        // Application interceptors run in the order they are added: the proxy selector, then each
        // auth interceptor, then the app logger. The network logger sees requests after all of
        // them. When currentContext returns null, OkHttp's default TLS setup stays in place.
        return newHttpClientBuilder()
            .dispatcher(dispatcher)
            .setupProxy(settings.proxy, proxyAuthenticator)
            .setupCustomHeaders(customHeaderContributors)
            .addInterceptor(proxySelector)
            .apply { authInterceptors.forEach { addInterceptor(it) } }
            .addInterceptor(HttpLogger.app(logging))
            .addNetworkInterceptor(HttpLogger.network(logging))
            .apply { certificateManager.currentContext()?.let { sslSocketFactory(it.sslSocketFactory, it.trustManager) } }
            .build()
    }
}
