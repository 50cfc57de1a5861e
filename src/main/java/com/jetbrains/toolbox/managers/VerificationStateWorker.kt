package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState.Verifying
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
        // A missing path or a non-regular file fails without deleting anything.
        if (metadata == null || !metadata.isRegularFile) {
            Logger.error("File ${state.file} doesn't exist or is not a regular file")
            return ChannelEvent.VerificationFailed
        }

        // An unknown size makes `?.compareTo` return null, which is not 0, so it counts as a
        // mismatch and fails.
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
            // Any result other than success removes the file, so a rejected download does not
            // remain on disk.
            if (it != ChannelEvent.VerificationSuccessful) {
                removeFile(state.file)
            }
        }
    }

    /**
     * A failed delete is only logged; verification still reports failure.
     */
    private fun removeFile(file: Path) {
        try {
            fileSystem.delete(file)
        } catch (e: Exception) {
            Logger.error(e, "Failed to delete $file")
        }
    }
}
