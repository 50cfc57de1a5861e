/*
 * Answers VerificationSuccessful or VerificationFailed for a PatchVerifying state. A file counts
 * as good only if it is a regular file of the patch's size and verifyChecksums accepts it.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState.PatchVerifying
import kotlin.reflect.KClass
import okio.FileSystem
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Checks each downloaded patch file against the size and checksums of its patch in the feed. When
 * one is wrong, every patch file is removed and VerificationFailed is answered.
 */
@VisibleForTesting
class PatchVerificationStateWorker(
    private val fileSystem: FileSystem
) : ChannelStateWorker<PatchVerifying> {
    override val state: KClass<PatchVerifying>
        get() = PatchVerifying::class

    override suspend fun handle(state: PatchVerifying): ChannelEvent {
        // all stops at the first bad patch, so later files are not checked, though all of them are
        // deleted below.
        val verified = state.patches.all { (patch, file) ->
            val size = fileSystem.metadataOrNull(file)?.takeIf { it.isRegularFile }?.size
            // A missing file or one that is not a regular file gives a null size, which never
            // matches.
            if (size != patch.downloadSize) {
                Logger.error("Verification of $file failed: expected size ${patch.downloadSize}, actual $size")
                false
            } else {
                verifyChecksums(fileSystem, file, patch.checksums) == ChannelEvent.VerificationSuccessful
            }
        }
        if (!verified) {
            state.patches.forEach { (_, file) ->
                try {
                    // A failed delete is logged and the loop goes on, so the remaining files are
                    // still removed.
                    fileSystem.delete(file)
                } catch (e: Exception) {
                    Logger.error(e, "Failed to delete $file")
                }
            }
            return ChannelEvent.VerificationFailed
        }
        return ChannelEvent.VerificationSuccessful
    }
}
