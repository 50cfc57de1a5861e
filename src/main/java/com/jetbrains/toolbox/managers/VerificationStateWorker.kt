/*
 * Checks a downloaded package in three steps. The file must be a regular file, its size must equal
 * the build's download size, and verifyChecksums must accept it. The checks run cheapest first.
 * Every failure after the existence check deletes the file through removeFile. verifyChecksums is
 * a separate function that only reads the file and decides the event.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.security.SHA256
import com.jetbrains.toolbox.common.security.SHA512
import com.jetbrains.toolbox.common.security.computeDigest
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState.Verifying
import com.jetbrains.toolbox.tools.model.RemoteChecksum
import kotlin.reflect.KClass
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Verifies that `file` from [state] is correct package.
 *
 * It checks file should exist, size and checksum equals to those from manifest.
 *
 * If verification is successful it returns [ChannelEvent.VerificationSuccessful]
 * otherwise it returns [ChannelEvent.VerificationFailed], removing `file` if it exists.
 */
@VisibleForTesting
class VerificationStateWorker(
    private val fileSystem: FileSystem
) : ChannelStateWorker<Verifying> {
    override val state: KClass<Verifying>
        get() = Verifying::class

    override suspend fun handle(state: Verifying): ChannelEvent {
        val metadata = fileSystem.metadataOrNull(state.file)
        if (metadata == null || !metadata.isRegularFile) {
            Logger.error("File ${state.file} doesn't exist or is not a regular file")
            return ChannelEvent.VerificationFailed
        }

        // When the size is unknown the safe call gives null, which is not 0, so it also counts as
        // a mismatch. For example, an expected 1000 with an actual 999 compares to -1 and fails.
        if (metadata.size?.compareTo(state.build.build.downloadSize) != 0) {
            Logger.error(
                "Verification failed due to file size mismatch: expected ${state.build.build.downloadSize}" +
                        " actual ${metadata.size}"
            )
            removeFile(state.file)
            return ChannelEvent.VerificationFailed
        }

        return verifyChecksums(
            fileSystem = fileSystem,
            file = state.file,
            checksums = state.build.build.checksums
        ).also {
            // Deletes the file on any outcome other than success, including a checksum that could
            // not be computed.
            if (it != ChannelEvent.VerificationSuccessful) {
                removeFile(state.file)
            }
        }
    }

    private fun removeFile(file: Path) {
        try {
            fileSystem.delete(file)
        } catch (e: Exception) {
            Logger.error(e, "Failed to delete $file")
        }
    }
}

@VisibleForTesting
internal fun verifyChecksums(fileSystem: FileSystem, file: Path, checksums: List<RemoteChecksum>): ChannelEvent {
    var checksumVerified = false
    // Because forEach is inline, the plain return statements below leave verifyChecksums itself,
    // while return@forEach only moves to the next entry. Example: [("MD5", a), ("SHA-256", b)]
    // skips MD5 and succeeds only if the file's SHA-256 hex equals b, ignoring case.
    checksums.forEach { (alg, value) ->
        val algorithm = when (alg.lowercase()) {
            "sha-256" -> SHA256
            "sha-512" -> SHA512
            else -> null
        }

        if (algorithm == null) {
            Logger.warn("Hash ${alg} is not supported")
            return@forEach
        }

        val actualChecksum = try {
            algorithm.computeDigest(fileSystem, file).toHexString()
        } catch (e: Exception) {
            Logger.error(e, "Cannot compute checksum for $file")
            return ChannelEvent.VerificationFailed
        }

        if (!value.equals(actualChecksum, true)) {
            Logger.error("Wrong checksum for $file expect $value got $actualChecksum")
            return ChannelEvent.VerificationFailed
        }

        checksumVerified = true
        Logger.info("Correct checksum for $file ($value)")
    }

    // Every supported entry must match, and at least one must be present; an empty list, or one
    // with only unsupported algorithms, fails here.
    if (!checksumVerified) {
        Logger.error("No supported checksums provided for the package")
        return ChannelEvent.VerificationFailed
    }

    return ChannelEvent.VerificationSuccessful
}
