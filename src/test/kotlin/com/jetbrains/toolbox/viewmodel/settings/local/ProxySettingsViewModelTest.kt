/*
 * Checks the local proxy settings view model in both its modes. When live (isLive true), each edit
 * is written to the settings file. When not live, edits stay in the view model until save, and
 * reset discards them. storedProxyBecomes re-reads the file every 10 ms for up to 5 seconds until
 * it holds the expected ProxySettings, so each check waits for the asynchronous write.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.settings.ProxySettings
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir

class ProxySettingsViewModelTest {
    @TempDir
    lateinit var dir: Path

    private val path get() = dir.toOkioPath() / ".settings.json"

    private fun <T> withModel(isLive: Boolean, block: suspend (LocalProxySettingsViewModel) -> T): T = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default)
        try {
            // Each call reads the settings file afresh through settingsAt, so a proxy stored
            // before the model is built is visible to it.
            block(LocalProxySettingsViewModel(settingsAt(path), RecordingOsIntegration(path), RecordingStatistics(), scope, scope, isLive))
        } finally {
            scope.cancel()
        }
    }

    private suspend fun storedProxyBecomes(expected: ProxySettings) =
        withTimeout(5.seconds) { while (settingsAt(path).settings.value.proxy != expected) delay(10) }

    @Test
    fun `the settings screen stores each proxy edit, and a port that is no number keeps its text`() {
        withModel(isLive = true) { model ->
            model.onProxyTypeChange(SettingsViewState.Proxy.Type.HTTP)
            model.onHostChange("proxy.local")
            model.onPortChange("3128")
            model.onUsernameChange("me")
            storedProxyBecomes(ProxySettings(ProxyType.HTTP, "proxy.local", 3128, "me"))

            // 31x is not a number: the field keeps the text as typed, and the stored port becomes
            // 0.
            model.onPortChange("31x")
            assertEquals("31x", model.state.value.port)
            storedProxyBecomes(ProxySettings(ProxyType.HTTP, "proxy.local", 0, "me"))
        }
    }

    @Test
    fun `the proxy section shows the stored password, so its field leaves the loading state`() {
        // Stored before the model exists, so the model must load the password from the file.
        settingsAt(path).updateSettings { it.copy(proxy = ProxySettings(ProxyType.HTTP, "proxy.local", 3128, "me", password = "pw")) }
        withModel(isLive = true) { model -> assertEquals("pw", model.state.value.password) }
    }

    @Test
    fun `the onboarding copy keeps its edits until saved, and a reset drops them`() {
        withModel(isLive = false) { model ->
            model.onProxyTypeChange(SettingsViewState.Proxy.Type.SOCKS)
            model.onHostChange("socks.local")
            // In this mode the file still holds the default ProxySettings after two edits.
            assertEquals(ProxySettings(), settingsAt(path).settings.value.proxy)

            model.reset()
            // reset brings the type back to System, dropping the SOCKS edits.
            assertEquals(SettingsViewState.Proxy.Type.System, model.state.value.type)

            model.onProxyTypeChange(SettingsViewState.Proxy.Type.Disabled)
            // Only save writes, storing Disabled with the other fields at their defaults.
            model.save()
            storedProxyBecomes(ProxySettings(ProxyType.Disabled))

            // testConnection returns the block's result and marks the status Valid. When the block
            // throws, it returns null and marks the status Failure.
            assertEquals("ok", model.testConnection { "ok" })
            assertIs<SettingsViewState.Proxy.ConnectionStatus.Valid>(model.state.value.status)
            assertEquals(null, model.testConnection { error("refused") })
            assertIs<SettingsViewState.Proxy.ConnectionStatus.Failure>(model.state.value.status)
        }
    }
}
