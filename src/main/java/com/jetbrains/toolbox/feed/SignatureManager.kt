package com.jetbrains.toolbox.feed

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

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
        private val defaultKeys: List<PublicKey> = listOf(
            "MCowBQYDK2VwAyEAjM9TpwsGFLpQpKDXjyOi9IKmsLo+xVk2/6fwUnJHXCA=",
        ).map { KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(it))) }
    }
}
