/*
 * Serves organisation feature flags from a local JDK HTTP server. A flags service wired to a real
 * download manager and settings is checked to switch a program toggle and the remote-development
 * setting once an enterprise account becomes active. The mutable flags field is read at each
 * request, so replacing it between steps changes the server's next answer. An empty string makes
 * the server answer 500. An explicit refresh step after that must clear both the toggle and the
 * setting.
 */
package com.jetbrains.toolbox.accounts.enterprise

import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.network.CertificateManagerImpl
import com.jetbrains.toolbox.network.DownloadManagerImpl
import com.jetbrains.toolbox.network.ProxyAuthenticator
import com.jetbrains.toolbox.network.UntrustedCertificateHandlerImpl
import com.jetbrains.toolbox.settings.AggregatedFeatureToggles
import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.SettingsStorage
import com.jetbrains.toolbox.vscode.VSCodeEnabled
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir

class FeatureFlagsTest {
  @TempDir
  lateinit var dir: Path

  private var flags = """{"items":[{"id":"vscodeManagementEnabled","enabled":true},{"id":"remoteDevelopmentTba","enabled":true}]}"""
  /**
   * Port 0 lets the system choose a free port, which is read back later through
   * server.address.port.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/api/feature-flags") { exchange ->
      val body = flags.toByteArray()
      // A length of -1 tells the JDK server that no body follows, so an empty flags string gives a
      // bare 500; otherwise the exact byte count is sent with 200.
      exchange.sendResponseHeaders(if (flags.isEmpty()) 500 else 200, if (body.isEmpty()) -1 else body.size.toLong())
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
  fun `the organisation's flags switch the program's toggles and the remote development service`() = runBlocking {
    val settings = SettingsManagerImpl(SettingsStorage(dir.toOkioPath() / ".settings.json", FileSystem.SYSTEM))
    // The proxy is set to disabled before the download manager below is built from these settings.
    settings.updateSettings { it.copy(proxy = ProxySettings(ProxyType.Disabled)) }
    val downloads = DownloadManagerImpl(
      settings, CertificateManagerImpl(settings, dir.toOkioPath() / "cacerts", UntrustedCertificateHandlerImpl()),
      ProxyAuthenticator(settings) {}, emptyList(), Interceptor { it.proceed(it.request()) }, emptyList(), emptyList(),
      StandardPaths, FileSystem.SYSTEM, Clock.System, Dispatcher(), scope,
    )
    val active = MutableStateFlow<ToolboxEnterpriseAccount?>(null)
    // Only getActiveAccount is answered; any other call on the provider fails the test.
    val accounts = fake<ToolboxEnterpriseAccountProvider>("getActiveAccount" to active) { name, _ -> error("unexpected call $name") }
    val service = ToolboxEnterpriseFeatureFlagsService(
      accounts, downloads, listOf(EnterpriseFeatureFlagReader("vscodeManagementEnabled", VSCodeEnabled)), settings, scope,
    )
    val toggles = AggregatedFeatureToggles(listOf(service))
    val account = ToolboxEnterpriseAccount("1", "Alice", "alice@example.com", "http://127.0.0.1:${server.address.port}")

    // No account is active yet, so nothing has been fetched and the toggle is off.
    assertFalse(VSCodeEnabled in toggles)
    active.value = account
    // The fetch runs on the IO scope after the account changes, so the test polls every 20 ms for
    // up to 10 seconds.
    withTimeout(10.seconds) { while (VSCodeEnabled !in toggles) delay(20) }
    assertTrue(settings.settings.value.internal.isRDServiceAvailable)

    // A server that fails to answer switches everything off again at the next refresh.
    flags = ""
    // The refresh step reports success even though the server answered 500, and its outcome is
    // read as no flags at all.
    assertTrue(service.executeRefreshStep(ModelUpdateReason.SCHEDULED_UPDATE).isSuccess)
    assertFalse(VSCodeEnabled in toggles)
    assertFalse(settings.settings.value.internal.isRDServiceAvailable)
  }
}
