/*
 * Holds one available version of a tool as an immutable record that kotlinx.serialization can
 * encode and decode.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.serialization.Serializable

/**
 * Only toolId has a default, so decoded input may omit it; the other nullable fields have no
 * default, so input must supply them, even as null.
 */
@Serializable
data class AvailableVersion(
    val name: String,
    val toolId: ToolId? = null,
    val quality: ApplicationQuality,
    val majorVersion: ApplicationMajorVersion,
    val icon: ImageId?,
    val whatsNew: WhatsNew?,
    val licensing: RemoteFeedItemLicensing?
) {

    object Factory
}
