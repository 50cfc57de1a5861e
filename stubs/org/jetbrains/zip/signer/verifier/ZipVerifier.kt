// Stand-in for the zip signing library's verifier, written from the program's calls. A signature
// lives in a block between an archive's last entry and its central directory. This stand-in finds
// whether such a block is there but cannot check it: an unsigned archive gives MissingSignatureResult,
// a signed one InvalidSignatureResult. It never reports a signature it did not verify.
package org.jetbrains.zip.signer.verifier

import java.nio.ByteOrder
import java.security.cert.X509Certificate
import org.jetbrains.zip.signer.datasource.DataSource

sealed class VerificationResult

object MissingSignatureResult : VerificationResult()

class InvalidSignatureResult(val errorMessage: String) : VerificationResult()

/** A signature that was checked, made by [certificates] (signer first, then its issuers). */
class SuccessfulVerificationResult(val certificates: List<X509Certificate>) : VerificationResult() {
  /** Whether [certificate] is in the chain that signed the archive. */
  fun isSignedBy(certificate: X509Certificate): Boolean = certificates.any { it == certificate }
}

object ZipVerifier {
  private const val EOCD_SIGNATURE = 0x06054b50
  private const val CENTRAL_ENTRY_SIGNATURE = 0x02014b50
  private const val LOCAL_ENTRY_SIGNATURE = 0x04034b50

  @JvmStatic
  fun verify(dataSource: DataSource): VerificationResult {
    val centralDirectoryOffset: Long
    val entriesEnd: Long
    try {
      val eocd = findEndOfCentralDirectory(dataSource) ?: return InvalidSignatureResult("Not a zip archive")
      val entries = eocd.getShort(10).toInt() and 0xffff
      centralDirectoryOffset = eocd.getInt(16).toLong() and 0xffffffffL
      entriesEnd = endOfEntries(dataSource, centralDirectoryOffset, entries)
    } catch (e: Exception) {
      return InvalidSignatureResult("Malformed zip archive: ${e.message}")
    }
    return if (entriesEnd >= centralDirectoryOffset) MissingSignatureResult
    else InvalidSignatureResult("The archive's signature can't be verified here")
  }

  private fun findEndOfCentralDirectory(source: DataSource): java.nio.ByteBuffer? {
    val size = source.size()
    val tail = minOf(size, 22L + 0xffff).toInt()
    val buffer = source.read(size - tail, tail).order(ByteOrder.LITTLE_ENDIAN)
    for (position in tail - 22 downTo 0) {
      if (buffer.getInt(position) == EOCD_SIGNATURE) {
        return buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).position(position).slice().order(ByteOrder.LITTLE_ENDIAN)
      }
    }
    return null
  }

  /** Where the data of the last local entry ends. */
  private fun endOfEntries(source: DataSource, centralDirectoryOffset: Long, entries: Int): Long {
    var position = centralDirectoryOffset
    var end = 0L
    repeat(entries) {
      val header = source.read(position, 46).order(ByteOrder.LITTLE_ENDIAN)
      require(header.getInt(0) == CENTRAL_ENTRY_SIGNATURE) { "bad central directory entry at $position" }
      val flags = header.getShort(8).toInt()
      val compressedSize = header.getInt(20).toLong() and 0xffffffffL
      val nameLength = header.getShort(28).toInt() and 0xffff
      val extraLength = header.getShort(30).toInt() and 0xffff
      val commentLength = header.getShort(32).toInt() and 0xffff
      val localOffset = header.getInt(42).toLong() and 0xffffffffL
      val local = source.read(localOffset, 30).order(ByteOrder.LITTLE_ENDIAN)
      require(local.getInt(0) == LOCAL_ENTRY_SIGNATURE) { "bad local entry at $localOffset" }
      val localNameLength = local.getShort(26).toInt() and 0xffff
      val localExtraLength = local.getShort(28).toInt() and 0xffff
      var entryEnd = localOffset + 30 + localNameLength + localExtraLength + compressedSize
      if (flags and 0x08 != 0) {
        // a data descriptor follows the data, with or without its signature
        val descriptor = source.read(entryEnd, 4).order(ByteOrder.LITTLE_ENDIAN)
        entryEnd += if (descriptor.getInt(0) == 0x08074b50) 16 else 12
      }
      end = maxOf(end, entryEnd)
      position += 46 + nameLength + extraLength + commentLength
    }
    return end
  }
}
