/*
 * Runs a full account login against a local token endpoint on the JDK HTTP server, with a keychain
 * kept in a temp folder and a real settings file. The provider gets its code through handle,
 * trades it for tokens and stores them through a caching auth manager over the keychain. It also
 * records the active account in settings. New keychain managers over the same folder show what was
 * kept on disk. The tests also trace a refresh, a logout and a refused code through the accounts,
 * settings, auth state and auth events.
 */
package com.jetbrains.toolbox.accounts.jba

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.CachingAuthManager
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.keychain.KeychainAuthManager
import com.jetbrains.toolbox.accounts.keychain.KeychainImpl
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.SecurityCodeProvider
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.SettingsStorage
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.file.Path
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Duration.Companion.seconds

class JetBrainsAccountLoginTest {
    private val http = OkHttpClient()
    /**
     * Passes each request to a real OkHttp client, so the provider's token calls reach the local
     * server.
     */
    private val downloads = fake<BasicDownloadManager> { name, args ->
        when (name) {
            "createSession" -> DownloadSession(http)
            "execute" -> http.newCall(args[0] as Request).execute()
            else -> error(name)
        }
    }

    /**
     * Encodes a header with alg none and the given claims as unpadded Base64url and joins them
     * with dots, adding a trailing dot, so the result has an empty third part.
     */
    private fun jwt(claims: String) = listOf("""{"alg":"none"}""", claims)
        .joinToString(".", postfix = ".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }

    /** The account server's token endpoint: trades the code "c1" (with its PKCE verifier) for tokens. */
    private fun accountServer(): HttpServer = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        // Splits the form body on & and then at the first =, URL-decoding only the value; a value
        // that contains = keeps everything after the first one.
        createContext("/oauth/token") { exchange ->
            val form = exchange.requestBody.readBytes().decodeToString().split('&').associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
            }
            // The code exchange needs the exact code c1 and any non-empty code_verifier; whether
            // the verifier matches the challenge is not checked here.
            val ok = form["grant_type"] == "authorization_code" && form["code"] == "c1" && !form["code_verifier"].isNullOrEmpty()
            // A refresh answers a new access token and an id token with another name.
            val refreshed = form["grant_type"] == "refresh_token" && form["refresh_token"] == "R1"
            val body = if (ok) """{"access_token":"A1","refresh_token":"R1","expires_in":3600,
                "id_token":"${jwt("""{"sub":"s1","accountId":"acc1","fullName":"Una User","email":"una@user.local"}""")}"}"""
                else if (refreshed) """{"access_token":"A2","expires_in":3600,
                "id_token":"${jwt("""{"sub":"s1","accountId":"acc1","fullName":"Una Renamed","email":"una@user.local"}""")}"}"""
                else """{"error":"invalid_grant"}"""
            // A length of 0 makes the JDK server send the body chunked, so its size need not be
            // known in advance; anything not accepted gets 400.
            exchange.sendResponseHeaders(if (ok || refreshed) 200 else 400, 0)
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }

    /**
     * Each call builds a new manager over the same keychain folder, so a later call sees only what
     * an earlier one wrote; the check fails the test if any backend other than linux-fallback was
     * selected.
     */
    private fun tokens(dir: Path, scope: CoroutineScope, config: JetBrainsAccountConfig) = KeychainAuthManager<JetBrainsAccount, JetBrainsAccountSecureToken>(
        "JetBrains Account", KeychainImpl(selectBackend(dir.toFile(), "linux-fallback", 1.seconds).also { check(it.name == "linux-fallback") }),
        JetBrainsAccountTokenRefresher(downloads, Clock.System, config), JetBrainsAccountSecureToken.serializer(), Clock.System,
    )

    private fun provider(dir: Path, scope: CoroutineScope, config: JetBrainsAccountConfig, settings: SettingsManagerImpl) = JetBrainsAccountProviderImpl(
        // The IDE user id is written by a scope that never runs, so the machine's preferences stay as they are.
        IntellijPreferenceManager(CoroutineScope(Job().apply { cancel() })), config, settings, downloads, Clock.System,
        ClientProvider(downloads, SecurityCodeProvider()), CachingAuthManager(tokens(dir, scope, config), false, scope), scope,
    )

    private fun settings(dir: Path) = SettingsManagerImpl(SettingsStorage(dir.resolve("settings.json").toOkioPath(), FileSystem.SYSTEM))

    @Test
    fun `a sign-in by the browser's redirect keeps the account and its token for the next start`(@TempDir dir: Path) = runBlocking {
        val server = accountServer()
        val scope = CoroutineScope(SupervisorJob())
        val config = JetBrainsAccountConfig(jbaBaseUrl = "http://localhost:${server.address.port}")
        val settings = settings(dir)
        val provider = provider(dir, scope, config, settings)

        // The state travels in the authorization URL, and only a redirect that carries it back may
        // sign someone in.
        val state = provider.initiateLogin().toHttpUrl().queryParameter("state")!!
        // An answer to another login attempt signs nobody in.
        provider.handle(URI("jetbrains://toolbox/jba/auth?code=c1&state=other"))
        assertEquals(emptyList(), provider.accounts.value)

        provider.handle(URI("jetbrains://toolbox/jba/auth?code=c1&state=$state"))
        val account = provider.accounts.value.single()
        assertEquals(listOf("acc1", "Una User", "una@user.local"), listOf(account.id, account.fullName, account.email))
        assertEquals("acc1", settings.settings.value.jba.active)
        // Without a forced refresh, getAuth answers the access token that was just received.
        assertEquals("Bearer A1", provider.getAuth("acc1", false).header)

        // At the next start the token comes back out of the keychain.
        val stored = tokens(dir, scope, config).get(account)
        assertEquals("Bearer A1", (stored as LookupResult.Found).value.header)

        // A refreshed token renames the account from its id token.
        assertEquals("Bearer A2", provider.getAuth("acc1", true).header)
        // The new name arrives asynchronously, so the test waits up to 10 seconds for the accounts
        // flow to show it.
        withTimeout(10.seconds) { provider.accounts.first { it.single().fullName == "Una Renamed" } }

        // Logout must remove the keychain entry and also clear the active account in settings.
        provider.logout("acc1")
        assertIs<LookupResult.NotFound>(tokens(dir, scope, config).get(account))
        assertEquals(null, settings.settings.value.jba.active)
        scope.cancel()
        server.stop(0)
    }

    @Test
    fun `a code the account server refuses ends the attempt and is shown as a refused sign-in`(@TempDir dir: Path) = runBlocking {
        val server = accountServer()
        val scope = CoroutineScope(SupervisorJob())
        val config = JetBrainsAccountConfig(jbaBaseUrl = "http://localhost:${server.address.port}")
        val provider = provider(dir, scope, config, settings(dir))
        // Started undispatched so that it is already collecting authEvent before the login begins
        // and cannot miss the rejection.
        val event = async(start = CoroutineStart.UNDISPATCHED) { provider.authEvent.first() }

        val state = provider.initiateLogin().toHttpUrl().queryParameter("state")!!
        // The server answers 400 with invalid_grant for any code other than c1.
        provider.handle(URI("jetbrains://toolbox/jba/auth?code=refused&state=$state"))

        assertIs<AuthEvent.Rejected>(withTimeout(10.seconds) { event.await() })
        // After the refusal the auth state is back to null and no account has been added.
        assertEquals(null, provider.authState.value)
        assertEquals(emptyList(), provider.accounts.value)
        scope.cancel()
        server.stop(0)
    }
}
