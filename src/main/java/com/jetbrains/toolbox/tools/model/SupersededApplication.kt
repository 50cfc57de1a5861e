/*
 * Describes a superseded tool by its id, an optional validFrom build number and a message, and
 * converts them into the feed's matching type.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.SupersededApplication as FeedSupersededApplication
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.build.number.BuildNumberSerializer
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.ToolIdSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupersededApplication(@Serializable(ToolIdSerializer::class)
                                 @SerialName("id") val toolId: ToolId,
                                 @Serializable(BuildNumberSerializer::class) val validFrom: BuildNumber? = null,
                                 val message: String = "") {
    fun toFeedType(): FeedSupersededApplication = FeedSupersededApplication(toolId, validFrom, message)

    object Factory
}
