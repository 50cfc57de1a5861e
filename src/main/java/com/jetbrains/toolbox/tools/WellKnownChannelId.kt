package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId

/**
 * Channels with a fixed id: the program's own installation.
 */
object WellKnownChannelId {
    val toolbox = ChannelId("toolbox")
}
