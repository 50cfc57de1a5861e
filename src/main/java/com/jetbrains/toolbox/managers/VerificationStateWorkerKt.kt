@file:JvmName("VerificationStateWorkerKt")

package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.security.SHA256
import com.jetbrains.toolbox.common.security.SHA512
import com.jetbrains.toolbox.common.security.computeDigest
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.RemoteChecksum
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
internal fun verifyChecksums(fileSystem: FileSystem, file: Path, checksums: List<RemoteChecksum>): ChannelEvent {
    // This becomes true only once at least one supported checksum has matched.
    var checksumVerified = false
    // Every supported checksum must match, and unsupported algorithms are skipped. The algorithm
    // name is lower-cased, so "SHA-256" and "sha-256" both select SHA256.
    checksums.forEach { (alg, value) ->
        val algorithm = when (alg.lowercase()) {
            "sha-256" -> SHA256
            "sha-512" -> SHA512
            else -> null
        }

        if (algorithm == null) {
            Logger.warn("Hash ${alg} is not supported")
            // This skips only the current entry and continues with the next checksum.
            return@forEach
        }

        val actualChecksum = try {
            algorithm.computeDigest(fileSystem, file).toHexString()
        } catch (e: Exception) {
            Logger.error(e, "Cannot compute checksum for $file")
            // This non-local return ends the whole function, not just the current entry.
            return ChannelEvent.VerificationFailed
        }

        // Hex digests are compared ignoring case.
        if (!value.equals(actualChecksum, true)) {
            Logger.error("Wrong checksum for $file expect $value got $actualChecksum")
            return ChannelEvent.VerificationFailed
        }

        checksumVerified = true
        Logger.info("Correct checksum for $file ($value)")
    }

    // An empty list, or one containing only unsupported algorithms, fails verification.
    if (!checksumVerified) {
        Logger.error("No supported checksums provided for the package")
        return ChannelEvent.VerificationFailed
    }

    return ChannelEvent.VerificationSuccessful
}
