package com.jetbrains.toolbox.enterprise.feed

import com.jetbrains.toolbox.feed.BuildFilter
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.feed.FeedLocation
import com.jetbrains.toolbox.feed.ToolFilter
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.serialization.Serializable

/** The organisation server's answer to `GET <server>/api/tools`: the tools (with build ranges) it allows and denies, and its feeds. */
@Serializable
data class FeedFilterDto(
  val tools: List<ToolBuildsDto> = emptyList(),
  val disallowedTools: List<ToolBuildsDto> = emptyList(),
  val feeds: List<FeedLocation>? = null,
) {
  /** One tool and the builds of it that the rule covers; a missing bound is open. */
  @Serializable
  data class ToolBuildsDto(
    @Serializable(with = ToolIdSerializer::class) val toolId: ToolId,
    @Serializable(with = BuildNumberSerializer::class) val from: BuildNumber? = null,
    @Serializable(with = BuildNumberSerializer::class) val to: BuildNumber? = null,
  )

  fun toFeedFilter(): FeedFilter = FeedFilter(
    allowedTools = tools.toToolFilter(),
    disallowedTools = disallowedTools.toToolFilter(),
    feeds = feeds,
    fromTbe = true,
  )

  private fun List<ToolBuildsDto>.toToolFilter() = ToolFilter(associate { it.toolId to BuildFilter(it.from, it.to) })
}
