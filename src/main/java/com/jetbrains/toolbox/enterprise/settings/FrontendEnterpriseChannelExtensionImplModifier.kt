/*
 * Reads and edits a channel's enterprise extension, acting only on
 * FrontendEnterpriseChannelExtensionImpl entries in the extension list. Each edit returns a copied
 * Channel rather than mutating the one passed in.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.tools.model.Channel

internal class FrontendEnterpriseChannelExtensionImplModifier : EnterpriseChannelExtensionModifier {
    /**
     * When several matching extensions exist, the first in list order wins. Returns null when
     * there are none.
     */
    override fun enterprise(channel: Channel): AbstractEnterpriseChannelExtension? = channel.extensions
        .filterIsInstance<FrontendEnterpriseChannelExtensionImpl>()
        .firstOrNull()

    /**
     * Appends a default extension only when none is present, so repeated calls add at most one.
     */
    override fun withAddedExtensionIfAbsent(channel: Channel): Channel =
        if (channel.extensions.none { it is FrontendEnterpriseChannelExtensionImpl }) {
            channel.copy(extensions = channel.extensions + FrontendEnterpriseChannelExtensionImpl())
        } else {
            channel
        }

    /**
     * Applies block to every matching extension. If none exists, block never runs and the copy has
     * the same extensions.
     */
    override fun withModifiedExtension(
        channel: Channel,
        block: (AbstractEnterpriseChannelExtension) -> AbstractEnterpriseChannelExtension
    ): Channel =
        channel.copy(extensions = channel.extensions.map { extension ->
            if (extension is FrontendEnterpriseChannelExtensionImpl) {
                block(extension)
            } else {
                extension
            }
        })

    /**
     * Drops every matching extension and keeps the others in their original order.
     */
    override fun withoutExtension(channel: Channel): Channel =
        channel.copy(extensions = channel.extensions.filterNot { it is FrontendEnterpriseChannelExtensionImpl })
}
