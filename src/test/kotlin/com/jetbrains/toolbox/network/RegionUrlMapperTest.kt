/*
 * Checks that RegionUrlMapper rewrites a download URL onto the base address configured for the
 * user's UI region. Other requests, and regions without a configured address, are left untouched.
 * The region lives in IntellijPreferenceManager, which the test changes, and the region found at
 * the start is written back in finally so the change does not outlast the test.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.SettingsStorage
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir

class RegionUrlMapperTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `downloads go to the address of the user's region, other requests go unchanged`() = runBlocking {
        val settings = SettingsManagerImpl(SettingsStorage(dir.toOkioPath() / ".settings.json", FileSystem.SYSTEM))
        // Only CHINA gets an address, so every other region keeps the original URL.
        settings.updateSettings { it.copy(internal = it.internal.copy(regionUrls = mapOf(UIRegion.CHINA to "http://localhost:8086"))) }
        val before = IntellijPreferenceManager(this).region.value
        try {
            coroutineScope {
                val preferences = IntellijPreferenceManager(this)
                val mapper = RegionUrlMapper(settings, preferences, ProxyAuthenticator(settings) {}, this)
                val feed = "https://download.feedhost.example/toolbox/feeds/v1/public-feed.feed.xz.signed?build=1".toHttpUrl()

                preferences.updateRegion(UIRegion.CHINA)
                // Scheme, host and port are replaced by the configured base while path and query
                // are kept; the token endpoint is not a download host and passes through
                // unchanged.
                assertEquals("http://localhost:8086/toolbox/feeds/v1/public-feed.feed.xz.signed?build=1", mapper.map(feed).toString())
                assertEquals("https://oauth.example/token", mapper.map("https://oauth.example/token".toHttpUrl()).toString())

                preferences.updateRegion(UIRegion.EUROPE)
                // EUROPE has no entry, so the mapped URL equals the input.
                assertEquals(feed, mapper.map(feed))
            }
        } finally {
            coroutineScope { IntellijPreferenceManager(this).updateRegion(before) }
        }
    }
}
