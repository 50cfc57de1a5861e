/*
 * Turns a channel in the preparing-for-instant-update state into a prepared update event, or into
 * a cancel or failure event. The handler moves the unpacked update into a working copy and runs
 * the post-installers in priority order. It then builds the updated tool instance and copies the
 * old VM options into the new custom VM options file. Next it creates working copies of the
 * configuration, system and sometimes plugins directories, and points the updated VM options at
 * those copies. Every working copy it creates goes into an apply or a discard list, which the
 * event carries on success and which are all reverted on failure.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.filesystem.WorkingCopy
import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.filesystem.WorkingCopyManager
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.applyVmOptions
import com.jetbrains.toolbox.intellij.vmoptions.customVmOptionsPath
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolPostInstaller
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstance
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField.DAY_OF_MONTH
import java.time.temporal.ChronoField.HOUR_OF_DAY
import java.time.temporal.ChronoField.MINUTE_OF_HOUR
import java.time.temporal.ChronoField.MONTH_OF_YEAR
import java.time.temporal.ChronoField.SECOND_OF_MINUTE
import java.time.temporal.ChronoField.YEAR
import java.util.concurrent.CancellationException
import kotlin.reflect.KClass
import kotlinx.coroutines.yield
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

internal class PreparingForInstantUpdateStateWorker(
    private val vmOptionsManager: VmOptionsManager,
    private val pathResolver: IntellijDirectoriesPathResolver,
    private val workingCopyManager: WorkingCopyManager,
    private val fileSystem: FileSystem,
    installers: List<ToolPostInstaller>
) : ChannelStateWorker<ChannelState.PreparingForInstantUpdate> {

    /**
     * Ties this worker to the PreparingForInstantUpdate state class, so it only receives states of
     * that type.
     */
    override val state: KClass<ChannelState.PreparingForInstantUpdate>
        get() = ChannelState.PreparingForInstantUpdate::class

    /**
     * Sorted once at construction in ascending priority, so lower priorities run first in the fold
     * inside handle.
     */
    private val installers = installers.sortedBy { it.priority }

    /**
     * Both lists fill step by step, so whatever exists when an exception hits is exactly what the
     * catch blocks revert.
     */
    override suspend fun handle(state: ChannelState.PreparingForInstantUpdate): ChannelEvent {
        val copiesToApply = mutableListOf<WorkingCopy>()
        val copiesToDiscard = mutableListOf<WorkingCopy>()
        // Starts out as the installation directory of the updated instance and is reassigned only
        // after the move succeeds, so a failure event reports whichever location the update really
        // occupies.
        val originalPath: Path = state.updatedToolInstance.channel.installationDirectory
        var updatedInstallationPath: Path = originalPath
        val monikerWithVersion = state.channel.displayNameWithVersion(state.tool)

        try {
            /*
             * Preparation:
             *   - Create a working copy of the unpacked tool
             *   - Move the previously unpacked update to its installation location
             *   - Apply post-install hooks
             *   - Prepare the updated ToolInstance object
             */

            val oldToolInstance = state.toToolInstance()
            // A missing VM options path raises IllegalStateException, which the generic catch
            // turns into InstantUpdateFailed carrying this message.
            val oldVmOptionsPath =
                checkNotNull(oldToolInstance.vmoptionsPath) { "No VM options for $monikerWithVersion" }

            val unpackedUpdateWorkingCopy =
                workingCopyManager.create(state.channel.installationDirectory)
            copiesToApply.add(unpackedUpdateWorkingCopy) // Updated tool

            val unpackedLocation = unpackedUpdateWorkingCopy.path
            // The move runs after the working copy is registered in copiesToApply, so a failed
            // move still gets that copy discarded.
            fileSystem.safeAtomicMove(
                originalPath,
                unpackedLocation
            )
            updatedInstallationPath = unpackedLocation

            // Each yield is a cancellation point between steps; a cancelled coroutine throws
            // CancellationException here and lands in the first catch block.
            yield()
            // Each installer receives the tool returned by the previous one, starting from the
            // updated instance's tool; with no installers the tool passes through unchanged.
            val updatedTool = installers.fold(state.updatedToolInstance.tool) { tool, installer ->
                installer.execute(tool, state)
            }

            // The channel is pointed at the moved location, and every IntelliJChannelExtension is
            // copied with false as its first argument while other extensions are kept as they are.
            val updatedChannel = state.updatedToolInstance.channel
                .copy(installationDirectory = updatedInstallationPath)
                .let { channel ->
                    channel.copy(
                        extensions = channel.extensions.map { extension ->
                            if (extension is IntelliJChannelExtension) extension.copy(false) else extension
                        }
                    )
                }
            val updatedToolInstance = ToolInstance(updatedChannel, updatedTool)

            // Options are read from the old tool's VM options file and written into the updated
            // channel's custom VM options path before any path properties are overridden below.
            val updatedVmOptionsPath = updatedToolInstance.channel.customVmOptionsPath
            val originalVmOptionsProvider = vmOptionsManager.createProvider(oldVmOptionsPath)
            vmOptionsManager.edit(updatedVmOptionsPath) {
                applyVmOptions(originalVmOptionsProvider.options)
            }
            // The pair registered here goes to the discard list, together with the configuration
            // and system copies.
            copiesToDiscard.add(workingCopyManager.register(oldVmOptionsPath, updatedVmOptionsPath))

            /*
             * Configuration:
             *   - Choose tool log storage location
             *   - Copy and apply the plugins and configurations directories
             *   - Override tool-specific paths: idea.config.path,idea.log.path,idea.plugins.path,idea.system.path
             */
            val updateLogsDirectoryName =
                DateTimeFormatterBuilder()
                    .appendLiteral("update-")
                    .appendValue(YEAR, 4)
                    .appendValue(MONTH_OF_YEAR, 2)
                    .appendValue(DAY_OF_MONTH, 2)
                    .appendLiteral('-')
                    .appendValue(HOUR_OF_DAY, 2)
                    .appendValue(MINUTE_OF_HOUR, 2)
                    .appendValue(SECOND_OF_MINUTE, 2)
                    .appendLiteral("-" + System.nanoTime())
                    .appendLiteral("-" + updatedTool.toolId.value)
                    .appendLiteral("-" + updatedTool.buildNumber)
                    .toFormatter()
                    .format(LocalDateTime.now())
            // The name built above is "update-", four digits of year, two each of month and day, a
            // hyphen, two each of hour, minute and second, then nanoTime, tool id and build
            // number, each after a hyphen; nanoTime keeps two runs within the same second apart.
            val newLogsDirectoryPath = logsDirectory.resolve(updateLogsDirectoryName)
            val oldPluginsPath = pathResolver.resolvePluginsDirectoryPath(oldToolInstance)
                ?: error("No plugin directory for $monikerWithVersion")
            val newPluginsPath = checkNotNull(
                pathResolver.resolvePluginsDirectoryPath(updatedToolInstance)
            ) { "No plugin directory for $monikerWithVersion" }
            // A working copy of the plugins is only needed when both versions share the same directory
            val workingCopyOfPlugins = if (oldPluginsPath != newPluginsPath) {
                // With distinct directories no copy is made, and idea.plugins.path later falls
                // back to newPluginsPath itself.
                null
            } else {
                workingCopyManager.create(newPluginsPath).also { copiesToApply.add(it) }
            }

            yield()
            val newConfigurationPath = checkNotNull(
                pathResolver.resolveConfigurationDirectoryPath(updatedToolInstance)
            ) { "No config directory for $monikerWithVersion" }
            // The configuration and system directories always get working copies, and both go to
            // the discard list.
            val workingCopyOfConfiguration =
                workingCopyManager.create(newConfigurationPath)
            copiesToDiscard.add(workingCopyOfConfiguration)

            yield()
            val systemDirectory = checkNotNull(
                pathResolver.resolveSystemDirectoryPath(updatedToolInstance)
            ) { "No system directory for $monikerWithVersion" }
            val workingCopyOfSystemDirectoryPath =
                workingCopyManager.create(systemDirectory)
            copiesToDiscard.add(workingCopyOfSystemDirectoryPath)

            yield()

            // This second edit overrides the four directory properties so the updated tool runs
            // against the working copies and a fresh log directory.
            vmOptionsManager.edit(updatedVmOptionsPath) {
                setSystemProperty(
                    "idea.config.path",
                    workingCopyOfConfiguration.path.toString()
                )
                setSystemProperty("idea.log.path", newLogsDirectoryPath.toString())
                val updatedPluginsPath = workingCopyOfPlugins?.path?.toString() ?: newPluginsPath.toString()
                setSystemProperty("idea.plugins.path", updatedPluginsPath)
                setSystemProperty("idea.system.path", workingCopyOfSystemDirectoryPath.path.toString())
            }

            yield()
            // The lists are passed as read-only snapshots; the caller decides when to apply or
            // discard them.
            return ChannelEvent.PreparedForInstantUpdate(
                updatedToolInstance, copiesToApply.toList(), copiesToDiscard.toList()
            )
        } catch (e: CancellationException) {
            // This block must stay ahead of the generic Exception handler, because
            // CancellationException is itself an Exception and would otherwise be reported as a
            // failure.
            Logger.error("Preparing instant update for $monikerWithVersion has been canceled, reverting")
            (copiesToApply + copiesToDiscard).forEach { workingCopyManager.discardChanges(it) }
            return ChannelEvent.Request.Cancel
        } catch (e: Exception) {
            // A null exception message is replaced with a fixed text so the failure reason is
            // never empty.
            Logger.error(e, "Preparing instant update for $monikerWithVersion failed, reverting")
            (copiesToApply + copiesToDiscard).forEach { workingCopyManager.discardChanges(it) }
            return ChannelEvent.InstantUpdateFailed(
                updatedInstallationPath,
                FailedUpdate.Reason.Failed.Other(e.message ?: "instant update failed")
            )
        }
    }
}
