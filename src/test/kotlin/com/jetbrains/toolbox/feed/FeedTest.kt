/*
 * Builds feeds in the server's signed, xz-compressed format with a key pair made per test and
 * parses them with a loader that trusts only that key. The loader's OS filter accepts "linux"
 * only. The tests check OS filtering and an OS version requirement matched against the
 * capabilities. They also check that `FeedProviderImpl` turns the parsed items into a single tool
 * with one version per quality. Each build in the sample feed differs, so the assertions can tell
 * items apart by build number.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.FeedSource
import kotlinx.coroutines.flow.MutableStateFlow
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.XZOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.KeyPairGenerator
import java.security.Signature
import kotlin.test.Test
import kotlin.test.assertEquals

class FeedTest {
    private val publisher = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    /**
     * One feed item in the feed's JSON shape; `quality` sets both the quality name and its order
     * value.
     */
    private fun item(os: String, build: String, quality: Int) = """
        {"id": "IDE", "name": "The IDE", "version": "2.0", "build": "$build",
         "quality": {"name": "q$quality", "order_value": $quality},
         "package": {"os": "$os", "type": "tar.gz", "url": "https://downloads.local/ide-$build.tar.gz", "size": 10,
                     "checksums": [{"alg": "sha-256", "value": "00"}]}}"""

    /**
     * Two Linux items of different quality and one Windows item, which the loader's OS filter must
     * drop.
     */
    private val feedJson = """{"feed_items": [${item("linux", "2.0.1", 0)}, ${item("linux", "2.0.2", 10)}, ${item("windows", "2.0.3", 0)}]}"""

    /** A signed feed as the server sends it: signature length, signature, xz-compressed JSON. */
    private fun signedFeed(json: String): ByteArray {
        // The xz stream must be closed by `use` before `toByteArray`, or the payload would be cut
        // short.
        val payload = ByteArrayOutputStream().also { out -> XZOutputStream(out, LZMA2Options()).use { it.write(json.toByteArray()) } }.toByteArray()
        // The signature covers the compressed payload, not the JSON text.
        val signature = Signature.getInstance("Ed25519").run { initSign(publisher.private); update(payload); sign() }
        // `writeInt` puts the signature length first as a 4-byte big-endian int, so a reader can
        // split the signature from the payload.
        return ByteArrayOutputStream().also { out ->
            DataOutputStream(out).run { writeInt(signature.size); write(signature); write(payload) }
        }.toByteArray()
    }

    /**
     * The trailing lambda accepts only the "linux" OS name.
     */
    private val loader = ApplicationFeedJSONLoader(SignatureManager(listOf(publisher.public)), Capabilities(), null) { it == "linux" }

    @Test
    fun `a signed feed is unpacked and keeps the items for this system`() {
        val feed = loader.parse("test", signedFeed(feedJson).inputStream())
        // The Windows item with build 2.0.3 is gone; both Linux items stay in feed order.
        assertEquals(listOf("2.0.1", "2.0.2"), feed.feedItems.map { it.build.toString() })
    }

    @Test
    fun `a package asking for system version 9 or later is kept on system version 10`() {
        // Adds a requirement that the major OS version be at least "9"; `${'$'}` writes a literal
        // dollar sign into the key.
        val needsNine = item("linux", "2.0.1", 0).replace(""""os": "linux",""", """"os": "linux", "requirements": {"os_version_major": {"${'$'}gte": "9"}},""")
        // These capabilities report major version "10".
        val onTen = ApplicationFeedJSONLoader(SignatureManager(listOf(publisher.public)), Capabilities(mapOf("os_version_major" to "10")), null) { it == "linux" }
        val feed = onTen.parse("test", signedFeed("""{"feed_items": [$needsNine]}""").inputStream())
        // The item is expected to stay, which a plain string comparison would not give, since "10"
        // sorts before "9".
        assertEquals(listOf("2.0.1"), feed.feedItems.map { it.build.toString() })
    }

    @Test
    fun `feed items become a tool with versions, builds and packages`() {
        val items = loader.parse("test", signedFeed(feedJson).inputStream()).feedItems
        val remoteFeed = RemoteFeed(items, emptyList(), emptyList(), emptyMap(), FeedSource.Production, emptyMap(), emptyList())

        // `RemoteOs.Linux` selects the packages for Linux.
        val feed = FeedProviderImpl(MutableStateFlow(remoteFeed), RemoteOs.Linux).feed.value!!
        val tool = feed.tools.single()
        assertEquals(ToolId("IDE"), tool.toolId)
        assertEquals(FeedSource.Production, feed.source)
        // one version per major version and quality, each with its builds and their packages
        assertEquals(listOf(0 to BuildNumber("2.0.1"), 10 to BuildNumber("2.0.2")), tool.toolVersions.map { it.quality.order to it.builds.single().number }.sortedBy { it.first })
        assertEquals("https://downloads.local/ide-2.0.1.tar.gz", tool.toolVersions.first { it.quality.order == 0 }.builds.single().distributions.single().downloadUrl)
    }
}
