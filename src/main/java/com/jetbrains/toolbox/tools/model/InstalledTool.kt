/*
 * Holds the persisted record of one installed tool, with its identity, version and build data,
 * launch and CLI paths, install hooks and extensions, and implements EphemeralTool through the
 * overridden properties. kotlinx.serialization turns it into JSON and back, using custom
 * serializers for Okio paths and image ids.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.image.internal.PersistentImageIdSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonNames
import okio.Path

/**
 * The launch defaults are also read from the JSON keys launchCommand and launchArguments, so
 * either key decodes into them. childTools is never written and comes back as an empty list after
 * decoding.
 */
@Serializable
data class InstalledTool(
  override val toolId: ToolId,
  override val toolName: String,
  @Serializable(PersistentImageIdSerializer::class)
  override val icon: ImageId?,
  @Serializable(PersistentImageIdSerializer::class)
  val bundledIcon: ImageId? = null,
  override val versionName: String,
  val majorVersion: ApplicationMajorVersion?,
  val majorVersionReleaseDate: LocalDate? = null,
  val salesCode: String? = null,
  override val buildNumber: BuildNumber,
  override val ordinalBuildNumber: BuildNumber?,
  override val buildDateTime: LocalDateTime? = null,
  val revisionInfo: RevisionInfo? = null,
  @Serializable(OkioPathSerializer::class)
  @JsonNames("launchCommand")
  val launchCommandDefault: Path?,
  @JsonNames("launchArguments")
  val launchArgumentsDefault: List<String> = emptyList(),
  @Serializable(OkioPathSerializer::class)
  val cliCommandDefault: Path? = null,
  val supportsRemoteDevelopment: Boolean?,
  @Serializable(OkioPathSerializer::class)
  val javaPath: Path?,
  val propertiesDetected: Boolean,
  val fileAssociationsSupport: FileAssociationsSupport? = null,
  val postInstall: AdditionalInstallAction = AdditionalInstallAction(),
  val preUninstall: AdditionalInstallAction = AdditionalInstallAction(),
  @Transient
  val childTools: List<ChildTool> = emptyList(),
  val canBeUpdatedEvenIfNotWritable: Boolean = false,
  val installedByExternalInstaller: Boolean = false,
  override val extensions: List<ToolExtension> = emptyList(),
) : EphemeralTool {
  /**
   * Declares no members and is a single instance reached as InstalledTool.Factory.
   */
  object Factory
}
