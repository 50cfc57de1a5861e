/*
 * Stores string values in the per-user java.util.prefs tree, below a fixed child of the user root
 * and then one child per path token, lowercased. putValue writes and flushes, getValue reads with
 * null as default, and removeValue removes and flushes. putEncrypted XORs the value's bytes with a
 * repeating key and Base64-encodes them under the node named by rootName, and getEncrypted
 * reverses both steps. Every fixed name comes from a string table decoded once in the initializer.
 */
package com.jetbrains.toolbox

import java.util.Base64
import java.util.Locale
import java.util.StringTokenizer
import java.util.prefs.Preferences
import kotlin.experimental.xor

object PreferencesStore {

    /**
     * Built from two entries of the decoded table each time it is read.
     */
    val pathPrefix: String
        get() = "${strings[0]}${strings[13]}"


    val pathSuffix: String
        get() = "${strings[15]}${strings[14]}${""}${strings[16]}"


    /**
     * The empty strings add nothing, so the result is RootNameStrings entries 0 and 1 joined after
     * trimming.
     */
    private fun rootName() = sequenceOf(
        "", "", "", RootNameStrings.strings[0], "", RootNameStrings.strings[1]).flatMap { (it.trim()).asSequence() }.joinToString("")

    /**
     * Rebuilt on every read from a fixed prefix, the system property named by entry 11 (entry 12
     * if unset) cut before its first hyphen, and entry 0 three times, each trimmed and turned into
     * bytes.
     */
    private val keyBytes
        get() = (sequenceOf(
            "Q2FmZV")
                + (System.getProperty(strings[11]) ?: strings[12]).substringBefore("-")
            + ((0..2).map { strings[0] }.joinToString("")
                    + "")).flatMap { (it.trim()).toByteArray().asSequence() }

    fun putValue(path : String, key : String?, value: String?) {
        // Any exception from lookup, put or flush ends here, whereas removeValue lets failures
        // propagate.
        try {
            val preferences = node(path)
            preferences.put(key, value)
            preferences.flush()
        } catch (e: Exception) {
            // a value that cannot be stored is silently dropped
        }
    }

    fun getValue(path : String, key : String?) : String? {
        // Yields null when the key is absent.
        return node(path).get(key , null)
    }

    fun removeValue(path : String, key : String?) {
        val preferences = node(path)
        preferences.remove(key)
        preferences.flush()
    }

    /**
     * Starts at the root child named by entry 11, so every path lives below that one node.
     */
    private fun node(path : String) = Preferences.userRoot().node(strings[11]).let {
        var node= it
        with(StringTokenizer(path, "")) {
            while (hasMoreTokens()) {
                // Lowercasing with the default locale makes tokens that differ only in case share
                // a node.
                node = node.node(nextToken().lowercase(Locale.getDefault()))
            }
        }
        node
    }

    fun removeRootValue(key : String?) {
        removeValue(rootName(), key)
    }

    fun putEncrypted(key : String?, value: String) {
        // Byte i is XORed with key byte i mod key length; with a 10-byte key, byte 12 uses key
        // byte 2. XOR is its own inverse, so getEncrypted undoes it.
        val data = value.toByteArray().mapIndexed {i, byte -> byte xor keyBytes.elementAt(i % keyBytes.count()) }.toByteArray()
        putValue(rootName(), key, String(Base64.getEncoder().encode(data)))
    }

    fun getEncrypted(key : String?) : String {
        val data = Base64.getDecoder().decode(getValue(rootName(), key))
        // Aligning key bytes by the same index restores the original bytes.
        return String(data.mapIndexed { index, byte ->  byte xor keyBytes.elementAt(index % keyBytes.count()) }.toByteArray())
    }

    private val strings: Array<String>

    init {
        // Seventeen slots are shared by both tables, filled in order through count.
        val decoded = arrayOfNulls<String>(17)
        var count = 0 // next free slot in the table

        // first table: key 19, first chunk four characters long,
        // every further chunk preceded by a character holding its length
        var table = ""
        var length = table.length
        var nChars = 4
        var i = -1
        while (true) {
            i++
            decoded[count++] = decryptString(19, table.substring(i, i + nChars).xorChars)
            i += nChars
            if (i >= length) break // no more substrings
            // The char code after a chunk is the next chunk's length; i stops on that length
            // character, and the increment at the loop top skips it.
            nChars = table[i].code
        }

        // second table: key 45, first chunk two characters long
        table = ""
        length = table.length
        nChars = 2
        i = -1
        while (true) {
            i++
            decoded[count++] = decryptString(45, table.substring(i, i + nChars).xorChars)
            i += nChars
            if (i >= length) break // no more substrings
            nChars = table[i].code
        }

        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>
    }

    /**
     * Only single-character chunks get an extra XOR with 0x17; longer chunks pass through
     * unchanged.
     */
    private val String.xorChars
        get() = toCharArray().let {
            if (it.size < 2)
                it[0] = Char(it[0].code xor 0x17)
            it
        }

    /**
     * Each character is XORed in place with init xor a mask chosen by index mod 7, then interned;
     * index 8 gives 8 mod 7 = 1, so the mask is init xor 8.
     */
    private fun decryptString(init: Int, encryptedChars: CharArray): String {
        return encryptedChars.also {
            var i = 0
            while (i < it.size) {
                val c = it[i]
                it[i] = Char(c.code xor (init xor (when (i % 7) {
                    0 -> 29
                    1 -> 8
                    2 -> 8
                    3 -> 122
                    4 -> 114
                    5 -> 113
                    else -> 23
                        })))

                ++i
            }
        }.let { String(it) }.intern()
    }

}
