package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** What the user set for one channel of the older local model; [customName] replaces the tool's own name. */
@Serializable
data class ChannelSettings(val customName: String? = null)
