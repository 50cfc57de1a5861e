package com.jetbrains.toolbox.agentNetworkApiUtils

/** The version of the network API this program speaks with its agent, and the oldest it accepts. */
interface AgentNetworkApiInfoProvider {
    data class VersionNumber(val number: Int, val date: String? = null, val agentVersion: String? = null)

    val version: VersionNumber
    val minimalVersion: VersionNumber
}

/** This build's network API: version 1, accepting version 1. */
object AgentNetworkApiInfo : AgentNetworkApiInfoProvider {
    override val version = AgentNetworkApiInfoProvider.VersionNumber(1)
    override val minimalVersion = AgentNetworkApiInfoProvider.VersionNumber(1)
}
