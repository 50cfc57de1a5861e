package com.jetbrains.toolbox.common.security

import java.security.MessageDigest
import java.util.Base64
import okio.FileSystem
import okio.Path
import okio.buffer

/** The SHA-256 digest of these bytes. */
fun ByteArray.sha256(): ByteArray = MessageDigest.getInstance("SHA-256").digest(this)

/** A digest as people compare it: upper-case hex pairs joined by colons ("AB:CD:..."). */
fun fingerprint(digest: ByteArray): String = digest.joinToString(":") { "%02X".format(it) }

/** A new SHA-256 digest on each read, so no two callers share one's state. */
val SHA256: MessageDigest get() = MessageDigest.getInstance("SHA-256")

/** A new SHA-512 digest on each read. */
val SHA512: MessageDigest get() = MessageDigest.getInstance("SHA-512")

/** This digest of the file's contents, read in blocks. */
fun MessageDigest.computeDigest(fileSystem: FileSystem, file: Path): ByteArray {
    fileSystem.source(file).buffer().use { source ->
        val block = ByteArray(64 * 1024)
        while (true) {
            val read = source.read(block)
            if (read < 0) break
            update(block, 0, read)
        }
    }
    return digest()
}

/** The SHA-256 digest of the file at [path]. */
fun FileSystem.sha256(path: Path): ByteArray = SHA256.computeDigest(this, path)

/** The SHA-512 digest of the file at [path]. */
fun FileSystem.sha512(path: Path): ByteArray = SHA512.computeDigest(this, path)

/** The Base64 text of the SHA-256 digest of this string's UTF-8 bytes. */
fun String.sha256base64(): String = Base64.getEncoder().encodeToString(toByteArray(Charsets.UTF_8).sha256())
