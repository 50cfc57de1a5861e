/*
 * Checks that OkHttpClient.Builder.setupProxy sends requests through the proxy that ProxySettings
 * chooses: the JVM system properties, a host and port entered by hand, or a proxy auto-config
 * script. It also checks that ProxyAuthenticator answers the proxy's 407 with the saved
 * credentials and calls its callback when those fail. The fake proxy is a loopback HttpServer that
 * records each request URI and demands one exact Proxy-Authorization value. get writes the
 * settings first and then builds a client from them, so each call uses the settings it was given.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.network.util.setupProxy
import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.SettingsStorage
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.FileSystem
import okio.Path.Companion.toOkioPath

class ProxyTest {
    private val seen = mutableListOf<String>()

    /** A proxy that wants the user "u" with the password "p". */
    private val proxy = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            seen += exchange.requestURI.toString()
            val authorized = exchange.requestHeaders.getFirst("Proxy-Authorization") == "Basic dTpw"
            // The 407 with a Basic challenge is what makes the client's authenticator run and
            // retry.
            if (!authorized) exchange.responseHeaders.add("Proxy-Authenticate", "Basic realm=\"proxy\"")
            val body = "via proxy".toByteArray()
            exchange.sendResponseHeaders(if (authorized) 200 else 407, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * Created per test instance, so the proxy choice and credentials of one test do not carry over
     * to the next.
     */
    private val settingsManager = SettingsManagerImpl(SettingsStorage(Files.createTempDirectory("settings").toOkioPath() / ".settings.json", FileSystem.SYSTEM))
    private val credentialsAskedFor = mutableListOf<String>()

    @AfterTest
    fun stop() {
        proxy.stop(0)
        // System properties are global to the JVM, and clearing them keeps this proxy from leaking
        // into other tests.
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }

    private fun get(proxySettings: ProxySettings): Int {
        settingsManager.updateSettings { it.copy(proxy = proxySettings) }
        val client = OkHttpClient.Builder()
            .setupProxy(settingsManager.settings.value.proxy, ProxyAuthenticator(settingsManager) { credentialsAskedFor += it })
            .build()
        // example.test is only ever reached through the proxy, which answers every path itself.
        return client.newCall(Request.Builder().url("http://example.test/data").build()).execute().use { it.code }
    }

    @Test
    fun `the system proxy is found and answered with the saved credentials, or the user is asked for them`() {
        System.setProperty("http.proxyHost", proxy.address.hostString)
        System.setProperty("http.proxyPort", proxy.address.port.toString())

        assertEquals(200, get(ProxySettings(ProxyType.System, username = "u", password = "p")))
        // Two identical entries: the first attempt had no credentials and got 407, and the retry
        // carried the saved ones and got 200, so the callback was never needed.
        assertEquals(listOf("http://example.test/data", "http://example.test/data"), seen)
        assertEquals(emptyList(), credentialsAskedFor)

        // With a wrong password the retry is refused again, the callback is asked once, and the
        // final answer stays 407.
        assertEquals(407, get(ProxySettings(ProxyType.System, username = "u", password = "wrong")))
        assertEquals(1, credentialsAskedFor.size)
    }

    @Test
    fun `a proxy set by hand or chosen by a proxy script is used`() {
        assertEquals(200, get(ProxySettings(ProxyType.HTTP, proxy.address.hostString, proxy.address.port, "u", password = "p")))
        assertEquals("http://example.test/data", seen.last())

        val script = Files.createTempFile("proxy", ".pac")
        // The script answers with a PROXY directive naming the fake proxy, so Automatic mode,
        // given the script's file URI, reaches the same server.
        Files.writeString(script, "function FindProxyForURL(url, host) { return \"PROXY ${proxy.address.hostString}:${proxy.address.port}\"; }")
        // Cleared so that last() can only be the request made through the script.
        seen.clear()
        assertEquals(200, get(ProxySettings(ProxyType.Automatic, username = "u", configurationUrl = script.toUri().toString(), password = "p")))
        assertEquals("http://example.test/data", seen.last())
    }
}
