package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.image.ImageResource

/**
 * One remote-environment provider as the header's provider selector lists it: bundled providers come first, and a
 * provider with an update pending is marked.
 */
data class ProviderSelectorViewState(
    val id: DevEnvironmentProviderId,
    val name: String,
    val icon: ImageResource?,
    val isBundled: Boolean,
    val updateAvailable: Boolean,
)
