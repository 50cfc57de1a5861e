package com.jetbrains.toolbox.gateway

/** The IDEs known on an environment before the agent reports its tools. */
data class DevEnvironmentContentsState(val ides: List<ManualJetBrainsIdeState>)

/** An IDE the environment reports, by its display name. */
data class ManualJetBrainsIdeState(val displayName: String, val installed: Boolean)
