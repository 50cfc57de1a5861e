/*
 * Models an entry as either an installed or an available item, both sharing key, display name,
 * icon and timestamp. The sealed interface serializes polymorphically, tagged by each variant's
 * serial name.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface NewOpenItem {

    /**
     * Both variants override these, so callers can read them without checking the kind.
     */
    val key: String
    val displayName: String
    val icon: ImageId?
    val projectLastModified: Instant

    /**
     * Also records the channel; the timestamp is written as an ISO-8601 string.
     */
    @Serializable
    @SerialName("installed")
    data class Installed(
        override val key: String,
        val toolId: ToolId,
        override val displayName: String,
        override val icon: ImageId?,
        @Serializable(with = InstantIso8601Serializer::class)
        override val projectLastModified: Instant,
        val channelId: ChannelId
    ) : NewOpenItem

    /**
     * The version name and build number are private but still serialized as constructor
     * properties.
     */
    @Serializable
    @SerialName("available")
    data class Available(
        override val key: String,
        val toolId: ToolId,
        override val displayName: String,
        override val icon: ImageId?,
        @Serializable(with = InstantIso8601Serializer::class)
        override val projectLastModified: Instant,
        private val versionName: String,
        private val buildNumber: BuildNumber
    ) : NewOpenItem
}
