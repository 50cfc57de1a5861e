package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.logic.RemoteSignatureItem
import java.io.File
import okio.Path

object ApplicationPackageVerifier {
  /**
   * Calculate and compare checksums
   */
  @Throws(VerificationException::class)
  fun verify(item: RemoteSignatureItem, file: File) {
    // Size is checked first, so a truncated or oversized download fails before any hashing is
    // done.
    verifyFileSize(item, file)
    verifyChecksums(item, file)
  }

  @Throws(VerificationException::class)
  fun verify(item: RemoteSignatureItem, file: Path) {
    verify(item, file.toFile())
  }

  /**
   * Returns `true` if two items represent the same application package by comparing their checksums (signatures).
   */
  fun isSameBySignature(a: RemoteFeedItem, b: RemoteFeedItem): Boolean {
    val sa = a.`package`.checksums
    val sb = b.`package`.checksums
    // A single checksum present in both lists is enough; if either list is empty, the result is
    // false.
    for (ia in sa) {
      for (ib in sb) {
        if (ia == ib) return true
      }
    }
    return false
  }

}
