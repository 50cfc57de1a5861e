package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.platform.image.ImageResource

/** Launchers that plugins add for their environments, used instead of starting a remote IDE backend. */
interface CustomLaunchService {
    /** A launcher, shown under its [name] and [icon]. */
    interface Provider {
        val name: String
        val icon: ImageResource?
    }

    fun getProvider(environmentId: String): Provider?
    fun addProvider(environmentId: String, provider: Provider)
    fun removeProvider(environmentId: String)
}
