package com.jetbrains.toolbox.feed

import java.security.PublicKey
import java.security.Signature

/**
 * Checks the signature of downloaded feeds against the feed publisher's public keys (Ed25519).
 */
class SignatureManager(private val trustedKeys: List<PublicKey> = defaultKeys) {
    fun isValid(data: ByteArray, signature: ByteArray): Boolean = trustedKeys.any { key ->
        runCatching {
            Signature.getInstance("Ed25519").run {
                initVerify(key)
                update(data)
                verify(signature)
            }
        }.getOrDefault(false)
    }

    companion object {
        /**
         * The publisher's keys. The publisher's own key is not in this tree, and a key whose private half is known
         * would let anyone sign a feed, so none is trusted by default: every remote feed is refused until one is given.
         */
        private val defaultKeys: List<PublicKey> = emptyList()
    }
}
