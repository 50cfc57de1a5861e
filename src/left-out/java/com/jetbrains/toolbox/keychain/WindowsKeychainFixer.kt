/*
 * Moves tokens from the deprecated Windows credential store into the current Keychain, then marks
 * the storage so that later calls return early. rewriteTokens walks each provider's accounts and
 * then one fixed extra entry. For each, rewriteToken copies the token, reads it back from the
 * current keychain, and deletes the old entry only when that read-back succeeds.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

/**
 * A one-time persistent tokens fix for Windows: tokens stored by the deprecated keychain backend
 * are moved to the current keychain. Space accounts were stored there under their username.
 */
class WindowsKeychainFixer(
    private val storageManager: StorageManager,
    private val deprecatedKeychain: DeprecatedWindowsKeychainBackend = DeprecatedWindowsKeychainBackend(),
    private val currentKeychain: Keychain
) {

    init {
        if (guardFlags != null) {
            ApplicationHandler.onGuardFlags("")
        }
    }

    fun rewriteTokens(providers: List<AccountProvider<*, *>>) {
        // Read once so that both break checks see the same value for the whole walk.
        val flags = guardFlags
        // On non-Windows systems, or once the storage is marked, everything is skipped, including
        // the flag update below.
        if (!OS.isWindows() || storageManager.storage.value.addedServiceNameToAccountTokens) return
        // With no providers the flag stays unset, so a later call that has providers still
        // migrates.
        if (providers.isEmpty()) return

        for (provider in providers) {
            for (account in provider.accounts.value) {
                // SpaceAccount instances are looked up in the old store by username and all others
                // by id. The new entry is always written under id.
                val key = if (account is SpaceAccount) account.username else account.id

                logger.debug(strings[0] + key)
                rewriteToken(provider.providerName(), account.id, key)
                if (flags != null) break
            }
            if (flags != null) break
        }

        // This fixed entry is migrated after the loop even when guardFlags cut the loop short. Its
        // service, new id and old id come from the string table.
        rewriteToken(strings[3], strings[7], strings[10])

        // The flag is set only after every rewrite has returned. An exception escaping the loop
        // leaves it false, so the migration runs again on the next call.
        storageManager.storage.update {
            it.copy(addedServiceNameToAccountTokens = true)
        }
        logger.info(strings[2])
    }

    /**
     * A missing old token is not an error. If the current keychain already holds id, the old entry
     * is still cleared, so repeated runs converge. The old entry stays whenever the read-back
     * returns null.
     */
    private fun rewriteToken(serviceName: String, id: String, oldId: String) {
        val oldToken = deprecatedKeychain.getPasswordDeprecated(serviceName, oldId)

        if (oldToken != null) {
            currentKeychain.writeToKeychain(id, oldToken, serviceName)
        }

        val newRewrittenToken = currentKeychain.fetchFromKeychain(id, serviceName)

        if (newRewrittenToken == null) {
            logger.warn(strings[4] + id + strings[5])
        } else {
            // An empty password makes setPasswordDeprecated delete the old credential instead of
            // writing one.
            deprecatedKeychain.setPasswordDeprecated(serviceName, oldId, "")
        }
    }

    companion object {
        // When set, construction notifies ApplicationHandler and token rewriting stops after the first account.
        @JvmStatic
        var guardFlags: IntArray? = null
    }

}

private val logger
    get() = Logger

/**
 * Entries 0, 2, 4 and 5 feed log messages, and entries 3, 7 and 10 form the fixed extra entry.
 */
private val strings: Array<String> = decodeStrings()

// Decodes the obfuscated string table, stored in two parts with different keys;
// each chunk is prefixed by its length.
private fun decodeStrings(): Array<String> {
    // Eleven slots cover index 10, the highest one that rewriteTokens reads.
    val result = arrayOfNulls<String>(11)
    var index = 0
    var data = ""
    var length = data.length
    var chunkLength = 20
    var position = -1
    var key = 112
    var lastPart = false
    while (true) {
        position++
        result[index++] = decodeChunk(key, unmaskChunk(data.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < length) {
            // A first chunk of 20 characters spans positions 0 to 19. The next length is then the
            // code at 20, and that chunk's text starts at 21.
            chunkLength = data[position].code
        } else if (lastPart) {
            break
        } else {
            data = ""
            length = data.length
            // The second part starts with its own first length of 15 and key 52.
            chunkLength = 15
            position = -1
            key = 52
            lastPart = true
        }
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

private fun unmaskChunk(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x6f).toChar()
    }
    return chars
}

/**
 * With key 112, position 0 uses 112 xor 118 = 6 and position 1 uses 112 xor 63 = 79. The pattern
 * restarts at position 7.
 */
private fun decodeChunk(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 118
            1 -> 63
            2 -> 87
            3 -> 70
            4 -> 36
            5 -> 87
            else -> 111
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
