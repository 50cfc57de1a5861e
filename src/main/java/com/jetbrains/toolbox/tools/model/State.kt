package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface State {
  val tool: EphemeralTool

  @Serializable
  sealed interface UninitializedState : State

  @Serializable
  data class PrepareInstallation(
    @Serializable(with = ToolIdSerializer::class) val toolId: ToolId,
    val versionName: String?,
    @Serializable(with = BuildNumberSerializer::class) val buildNumber: BuildNumber,
    val source: InstallSource,
    @Serializable(with = OkioPathSerializer::class) val installationDirectory: Path?,
    val isUnmanaged: Boolean,
    val channelId: ChannelId,
  ): UninitializedState {

    /**
     * Rebuilt on every read, named by the tool id, with no build date or icon; being outside the
     * constructor, it is neither serialized nor compared by equals.
     */
    override val tool: EphemeralTool get() = InstallingTool(
      toolId = toolId,
      toolName = toolId.value,
      versionName = versionName ?: "",
      buildNumber = buildNumber,
      ordinalBuildNumber = null,
      buildDateTime = null,
      icon = null,
    )

  }

  @Serializable
  data class PrepareInstallationWithoutFeed(
    val toolBuild: ToolBuild,
    val isUnmanaged: Boolean,
    val channelId: ChannelId,
  ) : UninitializedState {

    /**
     * Built from toolBuild, with its name, version, build date and icon.
     */
    override val tool: EphemeralTool get() = InstallingTool(toolBuild)

  }

  /**
   * Here tool is a constructor property, so it is serialized; this state is also a terminal
   * channel state.
   */
  @Serializable
  data class PrepareInstallationFailed(override val tool: EphemeralTool, val reason: LocalizableString) : ChannelState.Terminal, UninitializedState

  object Factory
}
