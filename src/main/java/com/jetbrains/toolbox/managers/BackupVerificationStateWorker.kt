/*
 * Checks that the backup directory named in the backup-verifying state exists, is a directory and
 * holds at least one entry other than .DS_Store. Each failed check, and any exception thrown while
 * checking, is logged and reported as VerificationFailed. Only when all checks pass does handle
 * return VerificationSuccessful. All file access goes through the injected okio FileSystem.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import java.io.IOException
import kotlin.reflect.KClass
import okio.FileSystem
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class BackupVerificationStateWorker(private val fileSystem: FileSystem) : ChannelStateWorker<ChannelState.BackupVerifying> {
  override val state: KClass<ChannelState.BackupVerifying> = ChannelState.BackupVerifying::class

  override suspend fun handle(state: ChannelState.BackupVerifying): ChannelEvent {
    val backupDirectory = state.backupDirectory
    try {
      // Null means nothing exists at the path; access errors are thrown instead and handled by the
      // catch blocks below.
      val metadata = fileSystem.metadataOrNull(state.backupDirectory)
      if (metadata == null) {
        Logger.info("Backup directory '$backupDirectory' for ${displayNameWithVersion(state.channel, state.tool)} does not exist")
        return ChannelEvent.VerificationFailed
      }

      if (!metadata.isDirectory) {
        Logger.warn("Backup path '$backupDirectory' for ${displayNameWithVersion(state.channel, state.tool)} is not a directory")
        return ChannelEvent.VerificationFailed
      }

      // A null listing counts as empty, and so does a directory whose only entry is .DS_Store.
      val backupNotEmpty = fileSystem.listOrNull(backupDirectory)
        ?.filterNot { it.name == ".DS_Store" }
        ?.isNotEmpty() ?: false
      if (!backupNotEmpty) {
        Logger.info("Backup directory '$backupDirectory' for ${displayNameWithVersion(state.channel, state.tool)} is empty")
        return ChannelEvent.VerificationFailed
      }
    } catch (e: IOException) {
      // I/O failures log only their message, while other exceptions are logged with their stack
      // trace.
      Logger.error("Verification of backup directory '$backupDirectory' failed: ${e.message}")
      return ChannelEvent.VerificationFailed
    } catch (e: Exception) {
      Logger.error(e, "Verification of backup directory '$backupDirectory' failed")
      return ChannelEvent.VerificationFailed
    }

    return ChannelEvent.VerificationSuccessful
  }
}
