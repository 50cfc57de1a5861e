/*
 * Handles the CancelingInstantUpdate channel state by discarding the working copies left by an
 * instant update. It then picks the next event from whether an unpacked tool directory exists.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.filesystem.WorkingCopyManager
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlin.reflect.KClass
import org.tinylog.kotlin.Logger

internal class CancelingInstantUpdateStateWorker(
    private val workingCopyManager: WorkingCopyManager
) : ChannelStateWorker<ChannelState.CancelingInstantUpdate> {

    override val state: KClass<ChannelState.CancelingInstantUpdate>
        get() = ChannelState.CancelingInstantUpdate::class

    override suspend fun handle(state: ChannelState.CancelingInstantUpdate): ChannelEvent {
        Logger.info("Canceling instant update for ${state.channel.displayNameWithVersion(state.tool)}")
        val unpackedToolDirectory = state.unpackedToolDirectory
        state.copiesToDiscard.forEach {
            // The copy whose path is the unpacked tool directory is kept, since that directory is
            // passed on in the Unpacked event.
            if (it.path != unpackedToolDirectory) {
                Logger.debug("Dropping '${it.path}'")
                workingCopyManager.discardChanges(it)
            }
        }
        // Without an unpacked directory the install fails with the state's reason.
        return when (unpackedToolDirectory) {
            null -> ChannelEvent.InstallFailed(state.reason)
            else -> ChannelEvent.Unpacked(unpackedToolDirectory)
        }
    }
}
