/*
 * Decides when an installed frontend client, meaning a tool whose toolId equals
 * WellKnownApplications.jetBrainsClient, is stale enough to remove, and records use to postpone
 * that. After install, postInstallHook stamps the launcher's lastAccessTime with the injected
 * clock. Later, toBeDeleted compares that access time against now minus 14 days, falling back to
 * the installation directory's modification time. Both paths share only the file system and clock
 * passed in.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.getLaunchCommand
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull

import java.nio.file.Files
import java.nio.file.attribute.FileTime

import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlin.time.toJavaInstant
import kotlin.time.toDuration

import okio.FileSystem

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class ToolCleanupManagerImpl(
  private val fileSystem: FileSystem,
  private val clock: Clock
) : ToolCleanupManager
{
  // Channels last used before now minus this period are deleted; for example, at day 20 the
  // threshold is day 6.
  private val clientCleanupPeriod = 14.toDuration(DurationUnit.DAYS)

  override suspend fun postInstallHook(toolInstance: ToolInstance)
  {
    val isFrontend = toolInstance.tool.toolId == WellKnownApplications.jetBrainsClient
    if (!isFrontend) return

    try
    {
      Logger.debug("Updating frontend launcher access time")
      // The launcher's access time serves as the "last used" marker checked during cleanup
      val localCommand = toolInstance.getLaunchCommand()?.resolve(toolInstance.channel.installationDirectory)
      // Without a launch command nothing is stamped, so cleanup later falls back to the directory
      // modification time.
      if (localCommand != null)
      {
        val path = localCommand.toNioPath()
        Files.setAttribute(path, "lastAccessTime", FileTime.from(clock.now().toJavaInstant()))
      }
    }
    catch (e: Exception)
    {
      // Errors are logged and swallowed, so a failed stamp never fails the install itself.
      Logger.warn(e, "Error occurred during post-install hook")
    }
  }

  // Other tools are never deleted here, and because && short-circuits, metadata is read only for
  // the client.
  override suspend fun toBeDeleted(channel: ChannelState): Boolean =
    channel.tool.toolId == WellKnownApplications.jetBrainsClient && modifiedBeforeCleanupThreshold(channel)

  @OptIn(ExperimentalTime::class)
  private fun modifiedBeforeCleanupThreshold(
    channel: ChannelState
  ): Boolean
  {
    val channelInstance = channel.toToolInstanceOrNull()
    val launchCommand = channelInstance?.getLaunchCommand()

    // Fallback chain: launcher access time, then installation directory modification time, then no
    // decision.
    val usedOrInstalledAt = launchCommand?.let {
      fileSystem.metadataOrNull(it.resolve(channel.channel.installationDirectory))?.lastAccessedAtMillis?.let { millis -> Instant.fromEpochMilliseconds(millis) }
    } ?: run {
      if (launchCommand == null) Logger.warn("Unable to locate executable for ${displayNameWithVersion(channel.channel, channel.tool)}. Checking installation directory last modification time.")
      else Logger.warn("${displayNameWithVersion(channel.channel, channel.tool)} has never been launched yet. Checking installation directory last modification time.")
      fileSystem.metadataOrNull(channel.channel.installationDirectory)?.lastModifiedAtMillis?.let { millis -> Instant.fromEpochMilliseconds(millis) }
    } ?: run {
      Logger.error("Unable to locate or collect metadata for neither executable nor installation directory of ${displayNameWithVersion(channel.channel, channel.tool)}. Can't decide on deleting the tool.")
      // Because run is inline, this returns false from the whole function, so a tool with no
      // readable timestamp is kept.
      return false
    }

    val cleanupTimestamp = clock.now() - clientCleanupPeriod

    // The comparison is strict, so a timestamp exactly at the threshold keeps the tool.
    return (usedOrInstalledAt < cleanupTimestamp).also { modifiedCleanupThreshold ->
      if (modifiedCleanupThreshold)
      {
        Logger.debug(
          "Local counterpart ${displayNameWithVersion(channel.channel, channel.tool)} was modified (${usedOrInstalledAt}) before deletion threshold ($cleanupTimestamp)"
        )
      }
    }
  }
}
