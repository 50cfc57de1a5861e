/*
 * Holds what one release row shows: tool identity, version and build, release time, install and
 * idle flags, notes, and optional status and progress for a running action.
 */
package com.jetbrains.toolbox.viewmodel.tools.local

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel

import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.LocalDateTime

/**
 * isDefault is private, so only code inside this class can read it.
 */
data class ToolVersionUiState(
  val toolId: ApplicationType,
  val toolName: String,
  val versionName: String,
  val released: LocalDateTime?,
  val buildNumber: BuildNumber,
  val distributionId: DistributionId,
  private val isDefault: Boolean,
  val isInstalled: Boolean,
  val isIdle: Boolean,
  val whatsNew: WhatsNew?,
  val channelId: ChannelId?,
  val status: StateFlow<String>?,
  val actionProgress: ActionProgressViewModel?
)
