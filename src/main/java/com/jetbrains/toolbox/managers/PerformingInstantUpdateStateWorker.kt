/*
 * Ends an instant update with Installed or InstantUpdateFailed. It first decides whether to back
 * up the old build. It applies each working copy, handing the backup directory only to the copy of
 * the tool's own directory, and discards the rest. The updated channel then takes the original
 * installation directory and, if a backup was made, a new backup entry.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.filesystem.WorkingCopyManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelBackupEntry
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState.PerformingInstantUpdate
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlin.random.Random
import kotlin.random.nextULong
import kotlin.reflect.KClass
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

/**
 * Applies a prepared instant update once the tool is closed: the working copies to apply replace
 * their originals (the updated tool takes the place of the old one, which is kept as a backup
 * while backups are enabled) and the others are dropped. The work runs in [scope], so leaving the
 * state does not stop it half way.
 */
class PerformingInstantUpdateStateWorker(
    private val workingCopyManager: WorkingCopyManager,
    private val settings: StateFlow<SelfSettings>,
    private val clock: Clock,
    private val scope: CoroutineScope,
) : ChannelStateWorker<PerformingInstantUpdate> {

    override val state: KClass<PerformingInstantUpdate>
        get() = PerformingInstantUpdate::class

    /**
     * The work runs in scope and the caller only awaits it; failures are caught inside, so await
     * returns an event.
     */
    override suspend fun handle(state: PerformingInstantUpdate): ChannelEvent = scope.async {
        val monikerWithVersion = state.channel.displayNameWithVersion(state.tool)
        // The updated tool is applied over this path, so the updated channel gets it back below
        // instead of its working-copy path.
        val installationDirectory = state.channel.installationDirectory
        val updatedDirectory = state.updatedToolInstance.channel.installationDirectory
        try {
            val backupOptions = state.channel.backupOptions
            // A backup is made only when backups are enabled and none exists for this build: with
            // a limit of 3 and an entry already for the current build, no second backup is made.
            val backupDirectory = if (
                settings.value.backupLimit > 0 && backupOptions.entries.none { it.buildNumber == state.tool.buildNumber }
            ) {
                // The random suffix keeps two backups of the same tool and build apart.
                StandardPaths.toolboxBackupDir.resolve("${state.tool.toolId}-${state.tool.buildNumber}-${Random.nextULong()}")
            } else {
                null
            }
            state.workingCopiesToApply.forEach { copy ->
                Logger.info("Applying '${copy.path}' of $monikerWithVersion")
                // Every other working copy gets a null backup directory.
                workingCopyManager.applyChanges(copy, backupDirectory.takeIf { copy.path == updatedDirectory })
            }
            // Discarding runs only after every copy was applied; an exception while applying skips
            // it.
            state.workingCopiesToDiscard.forEach { workingCopyManager.discardChanges(it) }
            val updatedChannel = state.updatedToolInstance.channel.copy(
                installationDirectory = installationDirectory,
                backupOptions = when (backupDirectory) {
                    // With no new backup, the entries stay as they were.
                    null -> backupOptions
                    else -> backupOptions.copy(
                        entries = backupOptions.entries + ChannelBackupEntry(backupDirectory, state.tool.buildNumber, clock.now())
                    )
                },
            )
            ChannelEvent.Installed(ToolInstance(updatedChannel, state.updatedToolInstance.tool))
        } catch (e: Exception) {
            Logger.error(e, "Instant update of $monikerWithVersion failed")
            // The path of the updated working copy is reported; an exception without a message
            // gets a fixed text.
            ChannelEvent.InstantUpdateFailed(
                updatedDirectory,
                FailedUpdate.Reason.Failed.Other(e.message ?: "instant update failed")
            )
        }
    }.await()
}
