/*
 * Tests a loopback-redirect login for an OAuth account provider whose download manager, account
 * provider and browser are proxy fakes or small objects. initiateLogin returns the authorization
 * URL and hands it to the browser. The test then acts as the browser's redirect by calling the
 * loopback address named in redirect_uri. A state from another attempt must get a 401 and add no
 * account. The matching state leads to a code exchange, and the id token payload in its answer
 * gives the account its name. The loopback listener may still be starting, so each call is
 * retried.
 */
package com.jetbrains.toolbox.accounts.google

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.GoogleAccount
import com.jetbrains.toolbox.accounts.GoogleAccountSecureToken
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.oauth.ClientProvider
import com.jetbrains.toolbox.accounts.oauth.SecurityCodeProvider
import com.jetbrains.toolbox.fake
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.DownloadSession
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import java.net.URI
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class GoogleLoginTest {
    /**
     * Finds no stored token and fails on store, so the first test also shows that a refused answer
     * never reaches the token store.
     */
    private val noTokens = object : AuthManager<GoogleAccount, GoogleAccountSecureToken> {
        override val refreshFlow = MutableSharedFlow<Pair<String, String>>()
        override suspend fun get(account: GoogleAccount) = LookupResult.NotFound("none")
        override suspend fun refreshAndGet(account: GoogleAccount, previous: AuthToken?) = get(account)
        override suspend fun store(accountId: String, token: GoogleAccountSecureToken) = error("no token may be stored")
        override suspend fun cache(accountId: String, authorization: AuthToken) {}
        override suspend fun remove(accountId: String) {}
    }

    @Test
    fun `the browser is sent to sign in with a loopback redirect, which refuses an answer of another attempt`() = runBlocking {
        // Only createSession is answered, so any token request made through execute would fail the
        // test.
        val downloads = fake<BasicDownloadManager> { name, _ -> if (name == "createSession") DownloadSession(OkHttpClient()) else error(name) }
        val jba = fake<JetBrainsAccountProvider> { name, _ -> if (name == "getActiveAccount") MutableStateFlow<JetBrainsAccount?>(null) else error(name) }
        // Completed by the browser object with the URL it was told to open.
        val opened = CompletableDeferred<String>()
        val browser = object : UrlHandler {
            override fun openUrl(url: String) { opened.complete(url) }
            override fun openUri(uri: URI) = openUrl(uri.toString())
        }
        val scope = CoroutineScope(SupervisorJob())
        @Suppress("DEPRECATION")
        val provider = GoogleAccountProviderImpl(
            ClientProvider(downloads, SecurityCodeProvider()), downloads, kotlinx.datetime.Clock.System, noTokens, scope, jba, browser,
        )

        val url = provider.initiateLogin().toHttpUrl()
        // The URL sent to the browser must be exactly the one initiateLogin returned.
        assertEquals(url.toString(), opened.await())
        assertEquals("code", url.queryParameter("response_type"))
        val redirect = url.queryParameter("redirect_uri")!!.toHttpUrl()
        assertEquals("127.0.0.1", redirect.host)

        val answer = Request.Builder().url(redirect.newBuilder().addQueryParameter("code", "c").addQueryParameter("state", "other").build()).build()
        val client = OkHttpClient()
        // Tries up to 50 times, sleeping 100 ms after each failure, which is about five seconds
        // until the loopback listener accepts; firstNotNullOf throws if every attempt fails.
        val response = (1..50).firstNotNullOf { runCatching { client.newCall(answer).execute() }.getOrElse { Thread.sleep(100); null } }
        assertEquals(401, response.code)
        // The refusal comes back as a page whose text starts with Login failed, not as a dropped
        // connection.
        assertTrue(response.body!!.string().startsWith("Login failed"))
        assertEquals(emptyList(), provider.accounts.value)
        scope.cancel()
    }

    @Test
    fun `a sign-in whose id token payload encodes to URL-safe characters adds the account`() = runBlocking {
        // The payload's Base64url form holds a '_', as a JWT segment may.
        val payload = Base64.getUrlEncoder().withoutPadding()
            .encodeToString("""{"sub":"108","name":"Zoë Müller","email":"ann@corp.example"}""".toByteArray())
        // The id token has three dot-separated parts; only the middle payload is built here, and
        // the last part is a single character.
        val tokenJson = """{"access_token":"a","id_token":"eyJhbGciOiJub25lIn0.$payload.s"}"""
        val downloads = fake<BasicDownloadManager> { name, args ->
            when (name) {
                "createSession" -> DownloadSession(OkHttpClient())
                "execute" -> Response.Builder().request(args[0] as Request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(tokenJson.toResponseBody()).build()
                else -> error(name)
            }
        }
        val jba = fake<JetBrainsAccountProvider> { name, _ -> if (name == "getActiveAccount") MutableStateFlow<JetBrainsAccount?>(null) else error(name) }
        val browser = object : UrlHandler {
            override fun openUrl(url: String) {}
            override fun openUri(uri: URI) {}
        }
        // Delegates everything to noTokens except store, which now succeeds so the login can
        // complete.
        val stored = object : AuthManager<GoogleAccount, GoogleAccountSecureToken> by noTokens {
            override suspend fun store(accountId: String, token: GoogleAccountSecureToken) {}
        }
        val scope = CoroutineScope(SupervisorJob())
        @Suppress("DEPRECATION")
        val provider = GoogleAccountProviderImpl(
            ClientProvider(downloads, SecurityCodeProvider()), downloads, kotlinx.datetime.Clock.System, stored, scope, jba, browser,
        )

        val url = provider.initiateLogin().toHttpUrl()
        val redirect = url.queryParameter("redirect_uri")!!.toHttpUrl()
        val answer = Request.Builder().url(
            redirect.newBuilder().addQueryParameter("code", "c").addQueryParameter("state", url.queryParameter("state")).build()
        ).build()
        val client = OkHttpClient()
        val response = (1..50).firstNotNullOf { runCatching { client.newCall(answer).execute() }.getOrElse { Thread.sleep(100); null } }
        assertEquals(200, response.code)
        // The payload's name, with its non-ASCII letters, must come through the URL-safe decode
        // unchanged.
        assertEquals(listOf("Zoë Müller"), provider.accounts.value.map { it.fullName })
        scope.cancel()
    }
}
