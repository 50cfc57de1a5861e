/*
 * Provides three singleton events that name a credential storage backend, each one entry under a
 * shared decoded name. A single extension function does both the one-char mask and the
 * seven-position XOR pass, taking the key and mask values as arguments.
 */
package com.jetbrains.toolbox.analytics

// Decodes a single encoded key; a one-char string is pre-masked with singleMask
private fun String.decodeString(key: Int, singleMask: Int, masks: IntArray): String {
    val chars = toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleMask).toChar()
    }
    for (index in chars.indices) {
        // masks needs at least seven entries, since index % 7 reaches 6.
        chars[index] = (chars[index].code xor (key xor masks[index % 7])).toChar()
    }
    return String(chars).intern()
}

sealed class EventKeychain(value: String) : EventData(keychainKey to value) {
    /**
     * The companion is initialized with the sealed class, before any nested object is built, so
     * keychainKey is ready for the superclass call.
     */
    private companion object {
        private val keychainKey = "".decodeString(75, 0x16, intArrayOf(99, 1, 74, 125, 88, 32, 22))
        private val kwalletKey = "".decodeString(105, 0x3d, intArrayOf(107, 72, 68, 56, 91, 75, 61))
        private val libSecretKey = "".decodeString(50, 0x1b, intArrayOf(59, 23, 123, 84, 27, 90, 27))
        private val insecureStorageKey = "".decodeString(50, 0xe, intArrayOf(18, 58, 120, 48, 121, 126, 14))
    }

    object KWallet : EventKeychain(kwalletKey)

    object LibSecret : EventKeychain(libSecretKey)

    object InsecureStorage : EventKeychain(insecureStorageKey)
}
