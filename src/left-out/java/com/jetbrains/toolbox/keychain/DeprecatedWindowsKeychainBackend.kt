/*
 * Reads, writes and deletes Windows generic credentials through JNA bindings to Advapi32 for the
 * one-time migration. The account string serves as the target name throughout.
 * getPasswordDeprecated reads a credential and frees the native buffer afterwards.
 * setPasswordDeprecated deletes the entry or writes a new one built by buildCred. The file-level
 * helpers rebuild the message table that the failure log uses.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.interop.CREDENTIAL
import com.jetbrains.toolbox.interop.CredAdvapi32
import com.jetbrains.toolbox.interop.PCREDENTIAL
import com.jetbrains.toolbox.interop.byteArrayPointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Kernel32Util
import org.tinylog.kotlin.Logger

/**
 * Former Windows keychain backend.
 *
 * It is kept for the one-time token migration done by [WindowsKeychainFixer].
 */
@Deprecated("Used for token fix on win")
class DeprecatedWindowsKeychainBackend {

    /**
     * Returns the blob as UTF-8 text, or null when CredRead reports failure or anything throws.
     * The lookup passes account as the target name with type 1, the generic credential type, so
     * service plays no part in which entry is read.
     */
    fun getPasswordDeprecated(service: String, account: String): String? {
        val pcredential = PCREDENTIAL()
        return try {
            val status = CredAdvapi32.INSTANCE.CredRead(account, 1, 0, pcredential)
            if (status) {
                val credential = CREDENTIAL(pcredential.credential!!)
                // A null blob becomes an empty string rather than null.
                val bytes = credential.CredentialBlob?.getByteArray(0L, credential.CredentialBlobSize) ?: ByteArray(0)
                String(bytes, Charsets.UTF_8)
            } else {
                val lastErrorMessage = Kernel32Util.getLastErrorMessage()
                logger.debug(strings[4] + account + strings[5] + lastErrorMessage)
                null
            }
        } catch (e: Throwable) {
            logger.error(e)
            null
        } finally {
            // This runs on success, failure and exception alike, because the buffer that CredRead
            // allocated must go back through CredFree. It is skipped when nothing was allocated.
            pcredential.credential?.let { CredAdvapi32.INSTANCE.CredFree(it) }
        }
    }

    /**
     * An empty password means delete. Both branches swallow every Throwable, so a failed delete or
     * write goes unnoticed by the caller.
     */
    fun setPasswordDeprecated(service: String, account: String, password: String) {
        if (password.isEmpty()) {
            try {
                CredAdvapi32.INSTANCE.CredDelete(account, 1, 0)
            } catch (ignored: Throwable) {
            }
        } else {
            val bytes = password.toByteArray(Charsets.UTF_8)
            // The account is both the target name and the user name, matching the target name that
            // getPasswordDeprecated reads.
            val cred = buildCred(account, account, bytes)
            try {
                CredAdvapi32.INSTANCE.CredWrite(cred, 0)
            } catch (ignored: Throwable) {
            }
        }
    }

    /**
     * Type 1 is the generic credential type and Persist 2 keeps the entry on the local machine.
     * The blob size must equal the byte count so that readers copy exactly these bytes.
     */
    private fun buildCred(
        key: String,
        username: String,
        credentialBlob: ByteArray
    ) = CREDENTIAL().apply {
        Flags = 0
        Type = 1
        TargetName = WString(key)
        CredentialBlobSize = credentialBlob.size
        CredentialBlob = credentialBlob.byteArrayPointer()
        Persist = 2
        UserName = WString(username)
    }

}

private val logger
    get() = Logger

private val strings: Array<String> = decodeStrings()

// Decodes the obfuscated string table, stored in two parts with different keys;
// each chunk is prefixed by its length.
private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(8)
    var index = 0
    var data = ""
    var length = data.length
    var chunkLength = 7
    var position = -1
    var key = 43
    var lastPart = false
    while (true) {
        position++
        result[index++] = decodeChunk(key, unmaskChunk(data.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < length) {
            // The character after each chunk holds the next chunk's length as its code. For
            // example, a first chunk at positions 0 to 6 puts the next length at 7 and the next
            // text from 8.
            chunkLength = data[position].code
        } else if (lastPart) {
            break
        } else {
            data = ""
            length = data.length
            chunkLength = 7
            position = -1
            key = 19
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
 * Each character is XORed with key xor a mask chosen by i % 7, so the masks repeat every seven
 * characters. For example, key 43 at i = 0 with mask 26 gives 43 xor 26 = 49.
 */
private fun decodeChunk(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 26
            1 -> 72
            2 -> 7
            3 -> 17
            4 -> 28
            5 -> 22
            else -> 111
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
