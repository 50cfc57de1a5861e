/*
 * Checks a downloaded package file against a RemoteSignatureItem. verifyFileSize compares the
 * file's byte length with downloadSize. verifyChecksums hashes the whole file once per supported
 * entry (sha-256 or sha-512), reading it in 1 MiB chunks. It hex-encodes each digest and compares
 * it to the expected value. Any mismatch, or a list with no supported algorithm, raises
 * VerificationException.
 */
@file:JvmName("ApplicationPackageVerifierKt")

package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.extensions.toHex
import com.jetbrains.toolbox.common.security.SHA256
import com.jetbrains.toolbox.common.security.SHA512
import com.jetbrains.toolbox.feed.logic.RemoteSignatureItem
import java.io.File
import java.security.MessageDigest
import org.tinylog.kotlin.Logger

private fun calcFileHash(file: File, hashAlgorithm: MessageDigest): String {
  // A missing path or a directory fails here, before any read.
  if (!file.isFile) throw VerificationException("Unable to open file: $file")
  val buff = ByteArray(1024 * 1024)
  file.inputStream().use { input ->
    while (true) {
      val off = input.read(buff)
      // read returns -1 at end of stream, so this ends the loop.
      if (off <= 0) break
      hashAlgorithm.update(buff, 0, off)
    }
  }
  // digest() also resets the MessageDigest, so the next call starts fresh.
  return hashAlgorithm.digest().toHex()
}

@Throws(VerificationException::class)
private fun verifyChecksum(file: File, hashAlgorithm: MessageDigest, expectedChecksum: String) {
  val actualChecksum = calcFileHash(file, hashAlgorithm)
  // The comparison ignores case, so "AB12" matches "ab12".
  if (!expectedChecksum.equals(actualChecksum, true)) {
    throw VerificationException("Wrong checksum for ${file} expect $expectedChecksum got $actualChecksum")
  }
  Logger.info("Correct checksum for $file expect $expectedChecksum got $actualChecksum")
}

@Throws(VerificationException::class)
internal fun verifyChecksums(item: RemoteSignatureItem, file: File) {
  // Set only after a supported checksum has passed. Unsupported entries are skipped with a
  // warning.
  var checked = false
  for (checksum in item.checksums) {
    val alg = when (checksum.alg) {
      "sha-256" -> SHA256
      "sha-512" -> SHA512
      else -> null
    }
    if (alg == null) {
      Logger.warn("Hash ${checksum.alg} is not supported")
      continue
    }
    verifyChecksum(file, alg, checksum.value)
    checked = true
  }
  // For example, a list holding only "md5" reaches here and fails.
  if (!checked) {
    throw VerificationException("No supported checksums provided for the package")
  }
}

@Throws(VerificationException::class)
internal fun verifyFileSize(item: RemoteSignatureItem, file: File) {
  // File.length returns 0 for a missing file, so this fails unless downloadSize is 0.
  val actualSize = file.length()
  if (actualSize != item.downloadSize) {
    throw VerificationException("Downloaded file size mismatch. Expected: ${item.downloadSize} actual: $actualSize")
  }
}
