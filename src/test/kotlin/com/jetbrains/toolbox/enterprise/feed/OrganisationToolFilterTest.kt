/*
 * Checks that the tool filter an organisation's server returns narrows a parsed tool feed, and
 * that the provider keeps giving that filter when the server answers with an error or the user
 * signs out. A local HTTP server answers /api/tools with whatever the mutable `answer` string
 * holds. The provider is built from a download manager, a config manager whose user config points
 * at that server, a flow with the signed-in account and an in-memory cache. The test reads the
 * filter once and runs it over the feed, then empties the answer and clears the account, expecting
 * the same filter and the same kept items.
 */
package com.jetbrains.toolbox.enterprise.feed

import com.jetbrains.toolbox.enterprise.organisationConfig
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManagerImpl
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigStorage
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.feed.ApplicationFeedDownloaderResult
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.feed.FeedFilterManagerImpl
import com.jetbrains.toolbox.feed.JsonFeedParser
import com.jetbrains.toolbox.feed.ToolFilter
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadSession
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir
import java.net.InetSocketAddress
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals

class OrganisationToolFilterTest {
    /**
     * Three IDE builds and one Other build; with the answer below only IDE 2.0.1 and Other 1.0 are
     * kept, since 2.0.2 is denied exactly and 3.0.1 lies outside the allowed 2.0 to 2.9.
     */
    private val feed = """{"feed_items": [${item("IDE", "2.0.1")}, ${item("IDE", "2.0.2")}, ${item("IDE", "3.0.1")}, ${item("Other", "1.0")}]}"""

    /**
     * Uses the same string as version and build, a release quality and one linux tar.gz package,
     * so the only thing that differs between items is the id and the build.
     */
    private fun item(id: String, build: String) = """
        {"id": "$id", "name": "$id", "version": "$build", "build": "$build", "quality": {"name": "release", "order_value": 0},
         "package": {"os": "linux", "type": "tar.gz", "url": "https://downloads.local/$id-$build.tar.gz", "size": 1, "checksums": [{"alg": "sha-256", "value": "00"}]}}"""

    @Test
    fun `the organisation's allowed and denied builds filter the feed, and its last answer holds while the server is down`(@TempDir dir: Path) = runBlocking {
        // A var that the handler reads on each request, so reassigning it later changes what the
        // server sends without restarting it.
        var answer = """{"tools": [{"toolId": "IDE", "from": "2.0", "to": "2.9"}, {"toolId": "Other"}],
                         "disallowedTools": [{"toolId": "IDE", "from": "2.0.2", "to": "2.0.2"}]}"""
        // Port 0 lets the system choose a free port, which the config below reads back from
        // server.address.port.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/api/tools") { exchange ->
                val ok = answer.isNotEmpty() && exchange.requestURI.query.orEmpty().contains("os=")
                // A response length of 0 tells HttpServer to send a chunked body of any length.
                exchange.sendResponseHeaders(if (ok) 200 else 503, 0)
                exchange.responseBody.use { it.write(answer.toByteArray()) }
            }
            start()
        }
        val scope = CoroutineScope(SupervisorJob())
        // Both the admin and the user config files live in the temporary folder, and only the user
        // config is written, with the organisation's server URL.
        val storage = EnterpriseMachineConfigStorage(dir.resolve("admin.json").toOkioPath(), dir.resolve("user.json").toOkioPath(), FileSystem.SYSTEM)
        storage.saveUserConfig(organisationConfig("http://localhost:${server.address.port}"))
        // Mutable so that the test can sign the user out later by setting it to null.
        val signedIn = MutableStateFlow<ToolboxEnterpriseAccount?>(ToolboxEnterpriseAccount("u", "U", "u@org.local", "tbe"))
        // Each fake answers one member by name and calls error(name) for any other, so an
        // unexpected call fails with the member's name.
        val provider = EnterpriseFeedFilterProvider(
            fake<DownloadManager> { name, _ -> if (name == "createSession") DownloadSession(OkHttpClient()) else error(name) },
            EnterpriseConfigManagerImpl(storage, scope),
            fake<ToolboxEnterpriseAccountProvider> { name, _ -> if (name == "getActiveAccount") signedIn else error(name) },
            EnterpriseFeedFilterProviderCache(object : CacheManager<FeedFilter> {
                // The cache starts with empty allowed and denied tool maps.
                override val cache = MutableStateFlow(FeedFilter(ToolFilter(emptyMap()), ToolFilter(emptyMap()), null, false))
            }),
        )
        // The feed is parsed once and reused for every check.
        val items = JsonFeedParser().parse(feed.byteInputStream()).feedItems
        // Wraps the parsed items in a downloader result and returns "id build" for each item the
        // filter keeps.
        suspend fun allowed(filter: FeedFilter) = FeedFilterManagerImpl()
            .filter(ApplicationFeedDownloaderResult(true, emptyList(), items, emptyList(), emptyList(), emptyMap(), emptyMap()), filter)
            .feedItems.map { "${it.toolId.value} ${it.build}" }

        // The first call reaches the server while it still answers 200.
        val filter = provider.getFeedFilter()!!
        assertEquals(listOf("IDE 2.0.1", "Other 1.0"), allowed(filter))

        // The server fails: the filter it gave last stays in force.
        answer = ""
        // With the server answering 503, the provider is expected to return a filter equal to the
        // one it got before.
        assertEquals(filter, provider.getFeedFilter())
        // Signed out, the last filter is kept without asking the server.
        signedIn.value = null
        assertEquals(listOf("IDE 2.0.1", "Other 1.0"), allowed(provider.getFeedFilter()!!))
        scope.cancel()
        server.stop(0)
    }
}
