package com.jetbrains.toolbox.gateway

/** Launchers that plugins add for their environments, used instead of starting a remote IDE backend. */
interface CustomLaunchService {
    /** A launcher, shown under its [name] and the image named by [icon]. */
    interface Provider {
        val name: String
        val icon: String?
    }

    fun getProvider(environmentId: String): Provider?
    fun addProvider(environmentId: String, provider: Provider)
    fun removeProvider(environmentId: String)
}
