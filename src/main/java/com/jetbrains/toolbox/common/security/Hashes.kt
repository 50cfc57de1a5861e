package com.jetbrains.toolbox.common.security

import java.security.MessageDigest

/** The SHA-256 digest of these bytes. */
fun ByteArray.sha256(): ByteArray = MessageDigest.getInstance("SHA-256").digest(this)

/** A digest as people compare it: upper-case hex pairs joined by colons ("AB:CD:..."). */
fun fingerprint(digest: ByteArray): String = digest.joinToString(":") { "%02X".format(it) }

/** The SHA-512 digest of the file at [path], read as a stream. */
fun okio.FileSystem.sha512(path: okio.Path): ByteArray =
    okio.HashingSink.sha512(okio.blackholeSink()).use { sink ->
        read(path) { readAll(sink) }
        sink.hash.toByteArray()
    }
