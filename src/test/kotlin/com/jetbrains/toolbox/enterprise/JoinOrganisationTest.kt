/*
 * Walks through joining an organisation from a link against a local HTTP server.
 * EnterpriseInvitationManagerImpl fetches the link's machine configuration and refuses it when the
 * server's /api/machine-config answer names a different server. Otherwise it returns an offer that
 * EnterpriseConfigManagerImpl accepts and keeps on disk. A new config manager over the same
 * storage then finds the organisation, and finds none after leaving. Collaborators the flow should
 * not touch are fakes whose lambdas throw with the called name.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigDownloader
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigStorage
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.network.UntrustedCertificateHandler
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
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
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/**
 * Builds a minimal machine configuration that sets only the server URL and the organisation name
 * Org and leaves every optional field empty; the leave test reuses it.
 */
internal fun organisationConfig(serverUrl: String): TbeMachineConfig = object : TbeMachineConfig {
    override val tbeServerUrl = serverUrl
    override val companyName = "Org"
    override val companyLogoUrl: String? = null
    override val overriddenAuthorization: String? = null
    override val expiresAt: kotlin.time.Instant? = null
    override val httpsTrustStore = emptyList<java.security.cert.X509Certificate>()
    override val browserUrl: String? = null
    override val additionalHeaders = emptyMap<String, String>()
    override val ideAnalytics = null
    override val organizationSignatureManifest: String? = null
}

class JoinOrganisationTest {
    @Test
    fun `a join link's configuration is taken once the organisation server confirms it, kept on disk, and dropped on leaving`(@TempDir dir: Path) = runBlocking {
        var serverSays = ""
        // Port 0 lets the system pick a free port, which is read back from address.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { exchange ->
                val own = "http://localhost:${address.port}"
                // The link's file names this server; the server describes itself as it is told to.
                val url = if (exchange.requestURI.path == "/api/machine-config") serverSays.ifEmpty { own } else own
                // Every answer is the configuration serialized by toConfigData, so the content
                // length is known before the headers are sent.
                val bytes = TbeMachineConfigFactory.toConfigData(organisationConfig(url))
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        val link = "http://localhost:${server.address.port}/join/config.json"
        val scope = CoroutineScope(SupervisorJob())
        val errors = mutableListOf<String>()
        // Admin and user configurations get separate files in the temp folder; a new config
        // manager has the stored organisation in config as soon as it is built, which the later
        // checks rely on.
        val storage = EnterpriseMachineConfigStorage(dir.resolve("admin.json").toOkioPath(), dir.resolve("user.json").toOkioPath(), FileSystem.SYSTEM)
        val configManager = EnterpriseConfigManagerImpl(storage, scope)
        val invitations = EnterpriseInvitationManagerImpl(
            configManager,
            EnterpriseMachineConfigDownloader(fake<DownloadManager> { name, _ -> if (name == "createSession") DownloadSession(OkHttpClient()) else error(name) }),
            fake<Notifications> { name, args -> if (name == "showErrorMessage") errors.add(args[0] as String) else error(name) },
            fake<UntrustedCertificateHandler> { name, _ ->
                when (name) {
                    "setCertificatePromptsEnabled" -> Unit
                    "getPendingUntrustedCertificatePrompts" -> MutableStateFlow(emptyList<Any>())
                    else -> error(name)
                }
            },
            fake<UIGlobalState> { name, _ -> error(name) },
            fake<WindowManager> { name, _ -> error(name) },
            fake<SnackbarManager> { name, _ -> error(name) },
            I18n(Locale.ENGLISH),
        )

        // The server answers for another address than the link's file: the offer is refused.
        serverSays = "http://localhost:1"
        // Port 1 does not match the link's server, so validation returns null and reports one
        // error.
        assertNull(invitations.readAndValidate(link))
        assertEquals(1, errors.size)
        // A plain http link to another machine is not fetched at all.
        assertNull(invitations.readAndValidate("http://org.invalid/config.json"))

        serverSays = ""
        // With serverSays empty, /api/machine-config answers with this server's own address, so
        // the offer is valid.
        val offer = invitations.readAndValidate(link)!!
        configManager.acceptConfigFromLink(offer)
        assertEquals("http://localhost:${server.address.port}", configManager.config.value!!.machineConfig.tbeServerUrl)
        // The next start finds the organisation again.
        assertEquals("Org", EnterpriseConfigManagerImpl(storage, scope).config.value!!.machineConfig.companyName)

        // Leaving forgets the organisation, at the next start too.
        configManager.leaveOrganization()
        assertNull(configManager.config.value)
        assertNull(EnterpriseConfigManagerImpl(storage, scope).config.value)
        scope.cancel()
        server.stop(0)
    }
}
