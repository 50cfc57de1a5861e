/*
 * Reads and edits the EnterpriseChannelExtensionImpl entries in a Channel's extension list. Every
 * change is returned as a new Channel built with copy, and other extension types keep their place.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.tools.model.Channel

class EnterpriseChannelExtensionImplModifier() : EnterpriseChannelExtensionModifier {
  /**
   * Gives the first EnterpriseChannelExtensionImpl entry, or null if the list has none.
   */
  override fun enterprise(channel: Channel): AbstractEnterpriseChannelExtension? {
    return channel.extensions.firstNotNullOfOrNull {
      it as? EnterpriseChannelExtensionImpl
    }
  }

  /**
   * Adds one only when none exists, so repeated calls never stack duplicates; otherwise the same
   * channel is returned.
   */
  override fun withAddedExtensionIfAbsent(channel: Channel): Channel {
    if (channel.extensions.none { it is EnterpriseChannelExtensionImpl }) {
      return channel.copy(extensions = channel.extensions + EnterpriseChannelExtensionImpl())
    }

    return channel
  }

  override fun withModifiedExtension(
    channel: Channel,
    block: (AbstractEnterpriseChannelExtension) -> AbstractEnterpriseChannelExtension,
  ): Channel {
    // block runs on each EnterpriseChannelExtensionImpl entry and its result takes that entry's
    // position.
    return channel.copy(extensions = channel.extensions.map { e ->
      if (e is EnterpriseChannelExtensionImpl) block(e)
      else e
    })
  }

  /**
   * Drops every EnterpriseChannelExtensionImpl entry, not just the first.
   */
  override fun withoutExtension(channel: Channel): Channel {
    return channel.copy(extensions = channel.extensions.filterNot { it is EnterpriseChannelExtensionImpl })
  }
}
