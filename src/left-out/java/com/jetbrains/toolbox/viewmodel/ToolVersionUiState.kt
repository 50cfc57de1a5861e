/*
 * Describes one version of a tool as shown in the UI, combining release data, install state,
 * progress and a live status flow.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.LocalDateTime

/**
 * Private constructor values still take part in equals and copy. The status is compared as a flow
 * reference, not by its current text, so two states match only when they share the same flow.
 */
data class ToolVersionUiState(val toolId: ApplicationType,
                              private val toolName: String,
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
                              val actionProgress: ActionProgress?)
