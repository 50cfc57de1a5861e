/*
 * Stores, reads and deletes generic passwords in the macOS keychain through a JNA-bound native
 * library loaded once per instance. If loading fails, a stub takes its place whose
 * status-returning calls give -4, so callers still run and only log errors. getPassword looks an
 * item up and copies its bytes out; setPassword deletes the item when the password is empty and
 * otherwise updates the found item or adds a new one. Every native status passes through
 * checkForError, which logs most non-zero codes and hands the status back unchanged. Log messages
 * and the library name come by index from a string table built when the companion object loads.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.interop.MacOsKeychainLibrary
import com.jetbrains.toolbox.interop.SecKeychainAttribute
import com.jetbrains.toolbox.interop.SecKeychainAttributeInfo
import com.jetbrains.toolbox.interop.SecKeychainAttributeList
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import org.tinylog.kotlin.Logger

/**
 * The library is fixed at construction, so a failed load lasts for the life of the instance.
 */
class MacosKeychainBackend : KeychainBackend {
    private val library: MacOsKeychainLibrary

    companion object {
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = decodeTable() as Array<String>

        private fun decodeTable(): Array<String?> {
            // Nineteen slots filled by two segments, each with its own key; the second segment
            // starts at the index the first one returns.
            val table = arrayOfNulls<String>(19)
            val count = decodeSegment("", ',', 41, table, 0)
            decodeSegment("", ',', 121, table, count)
            return table
        }

        // Each entry after the first one is prefixed by a char holding its length.
        private fun decodeSegment(data: String, firstLength: Char, key: Int, out: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength.code
            var pos = 0
            while (true) {
                out[count++] = decodeString(key, decodeChars(data.substring(pos, pos + length)))
                pos += length
                if (pos >= data.length) {
                    return count
                }
                length = data[pos].code
                pos++
            }
        }

        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only one-char entries get this extra xor 1 before the keyed mask.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 1).toChar()
            }
            return chars
        }

        /**
         * The mask cycles every seven positions, e.g. with key 41 position 0 is xored with 41 xor
         * 127 = 86, and position 7 reuses that value; results are interned.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (j in chars.indices) {
                val mask = when (j % 7) {
                    0 -> 127
                    1 -> 122
                    2 -> 120
                    3 -> 31
                    4 -> 31
                    5 -> 77
                    else -> 1
                }
                chars[j] = (chars[j].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    init {
        // Any Throwable, not only a missing library, is caught, logged and replaced by the stub.
        library = try {
            Native.load(strings[3], MacOsKeychainLibrary::class.java)
        } catch (t: Throwable) {
            Logger.error(t, strings[14])
            // fallback that reports every operation as unimplemented (-4)
            object : MacOsKeychainLibrary {
                override fun CFRelease(cf: Pointer) {
                }

                override fun CFStringGetCharacterAtIndex(theString: Pointer, idx: Long): Char {
                    return '\u0000'
                }

                override fun CFStringGetLength(theString: Pointer): Long {
                    return 0
                }

                override fun SecKeychainAddGenericPassword(keychain: Pointer?, serviceNameLength: Int,
                                                           serviceName: ByteArray, accountNameLength: Int, accountName: ByteArray?, passwordLength: Int,
                                                           passwordData: ByteArray?, itemRef: Pointer?): Int {
                    return -4
                }

                override fun SecKeychainItemModifyContent(itemRef: Pointer, attrList: Any?, length: Int,
                                                          data: ByteArray?): Int {
                    return -4
                }

                override fun SecKeychainFindGenericPassword(keychainOrArray: Pointer?, serviceNameLength: Int,
                                                            serviceName: ByteArray, accountNameLength: Int, accountName: ByteArray?,
                                                            passwordLength: IntArray?, passwordData: PointerByReference?,
                                                            itemRef: PointerByReference?): Int {
                    return -4
                }

                override fun SecKeychainItemCopyAttributesAndData(itemRef: Pointer, info: SecKeychainAttributeInfo,
                                                                  itemClass: IntByReference?, attrList: PointerByReference,
                                                                  length: IntByReference?, outData: PointerByReference?): Int {
                    return -4
                }

                override fun SecKeychainItemFreeAttributesAndData(attrList: SecKeychainAttributeList, data: Pointer?): Int {
                    return -4
                }

                override fun SecCopyErrorMessageString(status: Int, reserved: Pointer?): Pointer? {
                    return null
                }

                override fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?) {
                }

                override fun SecKeychainItemDelete(itemRef: Pointer): Int {
                    return -4
                }
            }
        }
    }

    /**
     * Checks only the OS, so this is true on a Mac even when the stub is in use.
     */
    override fun isAvailable(): Boolean {
        return OS.isMac()
    }

    override fun getPassword(service: String, account: String): String? {
        val accountBytes = account.toByteArray(Charsets.UTF_8)
        val pwdLength = IntArray(1)
        val lengthRef = PointerByReference()
        val itemRef = PointerByReference()
        // The pointer written into lengthRef is the password data, and pwdLength receives its byte
        // count.
        val status = library.SecKeychainFindGenericPassword(null, service.length, service.toByteArray(Charsets.UTF_8),
                accountBytes.size, accountBytes, pwdLength, lengthRef, itemRef)
        // Two statuses return null at once; any other status, including failures, falls through,
        // and a null data pointer then also yields null.
        return when (checkForError(strings[16], status)) {
            -25293, -128 -> null
            else -> {
                val data = lengthRef.value
                if (data != null) {
                    // The bytes are copied into a Java String before the native buffer is freed,
                    // so the result outlives the free.
                    val pwdBytes = data.getByteArray(0, pwdLength[0])
                    val password = String(pwdBytes, Charsets.UTF_8)
                    library.SecKeychainItemFreeContent(null, data)
                    password
                } else {
                    null
                }
            }
        }
    }

    /**
     * Status 0 and -25300 are never logged. Otherwise the log line is the message, strings[18],
     * then either the bare status or the system text, strings[2], the status and ')'.
     */
    private fun checkForError(message: String, status: Int): Int {
        if (status != -25300 && status != 0) {
            val errorMessage = library.SecCopyErrorMessageString(status, null)
            val sb = StringBuilder(message)
            sb.append(strings[18])
            if (errorMessage == null) {
                sb.append(status)
            } else {
                // The CFString is copied char by char and released afterwards, since a Copy
                // function hands ownership to the caller.
                val chars = CharArray(library.CFStringGetLength(errorMessage).toInt())
                var i = 0
                val len = chars.size
                while (i < len) {
                    val temp = i
                    i++
                    chars[temp] = library.CFStringGetCharacterAtIndex(errorMessage, temp.toLong())
                }
                library.CFRelease(errorMessage)
                sb.append(chars)
                sb.append(strings[2])
                sb.append(status)
                sb.append(')')
            }
            Logger.error(sb.toString())
        }
        return status
    }

    override fun setPassword(service: String, account: String, password: String) {
        val serviceBytes = service.toByteArray(Charsets.UTF_8)
        val accountBytes = account.toByteArray(Charsets.UTF_8)
        // An empty password means delete the stored item instead of writing an empty one.
        if (password.length == 0) {
            val itemRef = PointerByReference()
            val status = library.SecKeychainFindGenericPassword(null, serviceBytes.size, serviceBytes,
                    accountBytes.size, accountBytes, null, null, itemRef)
            if (status == -67701 || status == -25300) {
                // nothing to delete
            } else {
                // Other statuses are logged, and deletion runs only if the lookup filled itemRef;
                // the item reference is released after the delete.
                checkForError(strings[13], status)
                itemRef.value?.let {
                    checkForError(strings[4], library.SecKeychainItemDelete(it))
                    library.CFRelease(it)
                }
            }

        } else {
            // try looking for the item, update it if found and create a new one otherwise
            val itemRef = PointerByReference()
            // A non-null item after this lookup selects update, otherwise a new item is added.
            checkForError(strings[8], library.SecKeychainFindGenericPassword(null, serviceBytes.size, serviceBytes,
                    accountBytes.size, accountBytes, null, null, itemRef))
            val passwordBytes = password.toByteArray(Charsets.UTF_8)
            val item = itemRef.value
            if (item == null) {
                checkForError(strings[9], library.SecKeychainAddGenericPassword(null, serviceBytes.size, serviceBytes,
                        accountBytes.size, accountBytes, passwordBytes.size, passwordBytes))
            } else {
                // The account attribute and the password data are replaced together in one
                // ModifyContent call.
                val attr = SecKeychainAttribute()
                // 'acct' attribute tag
                attr.tag = 1633903476
                attr.length = accountBytes.size
                // An empty account leaves data unset, with length 0.
                if (!(accountBytes.isEmpty())) {
                    val memory = Memory(accountBytes.size.toLong())
                    memory.write(0, accountBytes, 0, accountBytes.size)
                    attr.data = memory
                }
                val attrList = SecKeychainAttributeList()
                attrList.count = 1
                // write() copies the field values into native memory before the struct's pointer
                // goes into the list; without it the native side would read stale fields.
                attr.write()
                attrList.attr = attr.pointer
                checkForError(strings[7], library.SecKeychainItemModifyContent(item, attrList, passwordBytes.size, passwordBytes))
                library.CFRelease(item)
            }
            // Zeroes the byte copy of the password after use; the String argument itself is not
            // cleared.
            passwordBytes.fill(0)
        }
    }
}
