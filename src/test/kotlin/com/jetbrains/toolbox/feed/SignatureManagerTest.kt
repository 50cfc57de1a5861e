/*
 * Signs a small feed with an Ed25519 key pair made for the test and checks that `SignatureManager`
 * accepts it only with the matching public key and the exact bytes. A different payload, a
 * signature with one byte changed, and a manager with no keys must all be refused.
 */
package com.jetbrains.toolbox.feed

import java.security.KeyPairGenerator
import java.security.Signature
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SignatureManagerTest {
    /** A publisher key pair made for this test. */
    private val publisher = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val publisherKey = publisher.private

    private fun sign(data: ByteArray): ByteArray = Signature.getInstance("Ed25519").run {
        initSign(publisherKey)
        update(data)
        sign()
    }

    @Test
    fun `a feed signed by the publisher passes and a changed one is refused`() {
        val feed = """{"feed_items": []}""".toByteArray()
        val signature = sign(feed)

        assertTrue(SignatureManager(listOf(publisher.public)).isValid(feed, signature))
        assertFalse(SignatureManager(listOf(publisher.public)).isValid("""{"feed_items": [1]}""".toByteArray(), signature))
        // Changing the first byte by one keeps the length but breaks the signature; `toByte` wraps
        // 127 around to -128.
        assertFalse(SignatureManager(listOf(publisher.public)).isValid(feed, signature.copyOf().also { it[0] = (it[0] + 1).toByte() }))
        // With no keys given, the same valid signature is refused.
        assertFalse(SignatureManager().isValid(feed, signature))
    }
}
