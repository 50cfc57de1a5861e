package com.jetbrains.toolbox.project.air

import com.jetbrains.toolbox.tools.model.ChannelId

/** An Air that can open the scanned projects: an installed channel, or an available major version. */
internal data class AirSource(val channelId: ChannelId?, val majorVersion: String?)
