/*
 * Wires the account licence provider to a local HttpServer that serves the licence list.
 * LicenseInfoProviderImpl and ProductLicenseProviderImpl are stacked on top of it, all running on
 * a kernel-backed scope. No request is made until the refresh status becomes Refreshing with a
 * logged-in reason. The test then waits for the product state to list licences, checks the
 * entries, the flags and the header that request carried, signs out, sends a logout refresh and
 * waits for the list to empty. The scope and the server are stopped in finally, even when an
 * assertion fails.
 */
package com.jetbrains.toolbox.licensing.jba

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ApplicationsRefreshStepId
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.jba.JetBrainsAccountConfig
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.licensing.LicenseInfoProviderImpl
import com.jetbrains.toolbox.licensing.ProductLicenseProviderImpl
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.rhizome.initializeKernel
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfoEntity
import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import okhttp3.OkHttpClient
import okhttp3.Request

class JbaLicenceListTest {
  @Test
  fun `the account's licences are listed after a refresh, only a paid one in force holds, and signing out clears them`() {
    val asked = mutableListOf<String?>()
    // Port 0 picks a free port, which is read back through server.address.port below.
    val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
      createContext("/api/licenses") { exchange ->
        asked += exchange.requestHeaders.getFirst("X-Toolbox-Authorization-Required")
        // Two assets. The first is an inactive All Products Pack that expired in 2020 and has a
        // fallback date for II. The second is an active Toolbox licence valid until 2999.
        val body = """{"assets":[{"name":"All Products Pack","active":false,"validUntil":"2020-01-01T00:00:00Z",
          "products":["II"],"licenseId":"L1","salesCode":"ALL","fallbackDates":{"II":"2019-06-01"}},
          {"name":"Toolbox","active":true,"validUntil":"2999-01-01T00:00:00Z","products":["TBA"],"licenseId":"L2","salesCode":"TBA"}]}""".toByteArray()
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
      }
      start()
    }
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    try {
      // The kernel has LicenseInfoEntity registered and is stored under a fresh temp directory.
      // Adding it to the context makes coroutines launched in kernelScope carry it.
      val kernel = initializeKernel(scope, false, listOf(LicenseInfoEntity), Files.createTempDirectory("licences"))
      val kernelScope = CoroutineScope(scope.coroutineContext + kernel)
      val http = OkHttpClient()
      // Only execute is forwarded, to a real OkHttp call against the local server; any other call
      // fails the test.
      val downloads = fake<DownloadManager> { name, args -> if (name == "execute") http.newCall(args[0] as Request).execute() else error(name) }
      // A signed-in account at the start, so the first refresh has an account to fetch for.
      val account = MutableStateFlow<JetBrainsAccount?>(JetBrainsAccount("acc1", "Una User", email = "una@user.local"))
      val status = MutableStateFlow<ApplicationsRefreshStatus>(ApplicationsRefreshStatus.Initial)
      // The downloader's base URL points at the local server, so /api/licenses reaches the handler
      // above.
      val jba = JBALicenseInfoProvider(
        JBALicenseInfoDownloader(downloads, JetBrainsAccountConfig(jbaBaseUrl = "http://localhost:${server.address.port}")),
        fake<JetBrainsAccountProvider> { name, _ -> if (name == "getActiveAccount") account else error(name) },
        fake<ApplicationsRefresher> { name, _ -> if (name == "getStatus") status else error(name) },
        Clock.System, kernelScope,
      )
      val licences = LicenseInfoProviderImpl(
        listOf(jba), fake<AvailableToolsFacade> { name, _ -> error(name) },
        object : AvailableSubscriptionsProvider { override val state = MutableStateFlow(emptyList<Subscription>()) },
        Clock.System, kernelScope,
      )
      val products = ProductLicenseProviderImpl(licences, Clock.System, kernelScope)

      // This status change is what starts the fetch in this test; the wait below depends on it.
      status.value = ApplicationsRefreshStatus.Refreshing(ApplicationsRefreshStepId.FEED, ModelUpdateReason.LOGGED_IN)
      val listed = runBlocking { withTimeout(10.seconds) { products.state.first { it.list.isNotEmpty() } } }
      // The two assets give three entries: the All Products Pack twice, then Toolbox, in the order
      // the server listed them.
      assertEquals(listOf("All Products Pack" to "ALL", "All Products Pack" to "ALL", "Toolbox" to "TBA"), listed.list.map { it.displayName to it.code })
      assertEquals(listOf<String?>("true"), asked)
      // The expired, inactive pack leaves app false, while the active Toolbox licence makes
      // paidTba true.
      assertFalse(listed.app)
      assertTrue(listed.paidTba)

      // Clearing the account and then sending a logout refresh is the pair that must empty the
      // list.
      account.value = null
      status.value = ApplicationsRefreshStatus.Refreshing(ApplicationsRefreshStepId.FEED, ModelUpdateReason.USER_REQUEST("logout"))
      runBlocking { withTimeout(10.seconds) { products.state.first { it.list.isEmpty() } } }
    } finally {
      scope.cancel()
      // stop(0) closes the server without waiting for open exchanges.
      server.stop(0)
    }
  }
}
