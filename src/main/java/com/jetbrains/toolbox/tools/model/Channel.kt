package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import kotlinx.serialization.Serializable
import okio.Path
import kotlin.time.Instant

/**
 * One installation of a tool: where it lives and how it is updated and launched. Extensions carry
 * what only some tools need (IDE directories, organisation settings...).
 */
@Serializable
data class Channel(
  val customName: String? = null,
  val updateFilter: UpdateFilter = UpdateFilter(),
  @Serializable(OkioPathSerializer::class)
  val installationDirectory: Path,
  val autoUpdate: Boolean = false,
  val backupOptions: ChannelBackupOptions = ChannelBackupOptions(),
  val qualityFilterDetected: Boolean = false,
  val history: ChannelHistory = ChannelHistory(),
  val launchArguments: List<String> = emptyList(),
  @Serializable(OkioPathSerializer::class)
  val launchCommand: Path? = null,
  val runAsAdministrator: Boolean = false,
  val extensions: List<ChannelExtension> = emptyList(),
  /** False for a detected install the program may only launch, not update or remove. */
  val supportsUpdateAndUninstall: Boolean = true,
)

/**
 * Builds installed in this channel, newest first (at most ten), and how the channel came to be.
 */
@Serializable
data class ChannelHistory(
  val source: InstallSource = InstallSource.InstalledByUser,
  val creationDate: Instant? = null,
  val lastUsed: Instant? = null,
  val toolBuilds: List<ToolBuild> = emptyList(),
)

@Serializable
data class ChannelBackupOptions(
  val entries: Set<ChannelBackupEntry> = emptySet(),
)

/**
 * A copy of an earlier build kept for a roll back.
 */
@Serializable
data class ChannelBackupEntry(
  @Serializable(OkioPathSerializer::class)
  val directory: Path,
  @Serializable(BuildNumberSerializer::class)
  val buildNumber: BuildNumber,
  val createdAt: Instant,
)

@Serializable
enum class InstallSource {
  InstalledByUser,
  InstalledAutomatically,
  Detected,
}

/**
 * Extra per-channel data; subclasses are registered through [ExtensionRegistrar].
 */
interface ChannelExtension

@JvmName("displayNameWithoutVersionOf")
fun displayNameWithoutVersion(channel: Channel, tool: EphemeralTool): String = channel.customName ?: tool.toolName

@JvmName("displayNameWithVersionOf")
fun displayNameWithVersion(channel: Channel, tool: EphemeralTool): String = "${displayNameWithoutVersion(channel, tool)} ${tool.versionName}"

fun Channel.displayNameWithoutVersion(tool: EphemeralTool): String = displayNameWithoutVersion(this, tool)

fun Channel.displayNameWithVersion(tool: EphemeralTool): String = displayNameWithVersion(this, tool)
