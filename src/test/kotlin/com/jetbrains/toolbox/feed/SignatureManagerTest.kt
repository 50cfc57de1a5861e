package com.jetbrains.toolbox.feed

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SignatureManagerTest {
    /**
     * The feed publisher's private key, which the local feed stand-in signs with.
     */
    private val publisherKey = KeyFactory.getInstance("Ed25519")
        .generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode("MC4CAQAwBQYDK2VwBCIEIFakcupSpa7zBfYwGmQY7ieIC6JA4ldGIZHPhVGgZ+4A")))

    private fun sign(data: ByteArray): ByteArray = Signature.getInstance("Ed25519").run {
        initSign(publisherKey)
        update(data)
        sign()
    }

    @Test
    fun `a feed signed by the publisher passes and a changed one is refused`() {
        val feed = """{"feed_items": []}""".toByteArray()
        val signature = sign(feed)

        assertTrue(SignatureManager().isValid(feed, signature))
        assertFalse(SignatureManager().isValid("""{"feed_items": [1]}""".toByteArray(), signature))
        assertFalse(SignatureManager().isValid(feed, signature.copyOf().also { it[0] = (it[0] + 1).toByte() }))
    }
}
