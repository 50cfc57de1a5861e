/*
 * Describes one provider environment as a serializable snapshot: its projects plus the launch
 * methods available to them. Projects carry integers in place of launch method objects, and every
 * icon field is written through PersistentImageIdSerializer instead of the default ImageId
 * encoding.
 */
package com.jetbrains.toolbox.gateway.project.model

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.image.internal.PersistentImageIdSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class CachedEnvironmentDto(
  val providerId: String,
  val environmentId: String,
  val projects: List<Project>,
  val launchMethods: List<LaunchMethod>,
) {

  /**
   * Decoding a project whose data lacks the deleted field yields false for it.
   */
  @Serializable
  data class Project(
    val id: String,
    val name: String,
    val location: String,
    val paths: List<String>,
    @Serializable(PersistentImageIdSerializer::class) val lightIcon: ImageId?,
    @Serializable(PersistentImageIdSerializer::class) val darkIcon: ImageId?,
    val lastModified: Instant,
    val launchMethods: List<Int>,
    val deleted: Boolean = false,
  )

  /**
   * Because the interface is sealed, kotlinx.serialization records a type discriminator, so the
   * two subclasses below can be told apart when decoding.
   */
  @Serializable
  sealed interface LaunchMethod {

    companion object
  }

  @Serializable
  data class AvailableToolLaunchMethod(
    val launchMethodId: String,
    val toolId: ToolId,
    val name: String,
  ) : LaunchMethod

  @Serializable
  data class InstalledToolLaunchMethod(
    val launchMethodId: String,
    val channelId: RemoteChannelId,
    val toolId: ToolId,
    val name: String,
    @Serializable(PersistentImageIdSerializer::class) val icon: ImageId?,
  ) : LaunchMethod

  companion object
}
