package com.jetbrains.toolbox.gateway

/**
 * ID for the single environment of the local provider.
 */
const val GatewayLocalId = "local"

/**
 * ID for the Recents item of the local provider.
 */
const val GatewayRecentsId = "recents"

/**
 * ID for the invisible environment used for showing the loading state of a page.
 */
const val GatewayDummyId = "dummy"

/**
 * ID for the "servers" environment of the SSH provider.
 */
const val GatewaySshId = "ssh"

/**
 * ID for the local provider.
 */
const val FusLocalId = "local"

/**
 * ID for the coder provider.
 */
const val FusCoderId = "coder"

/**
 * ID for the gitpod provider.
 */
const val FusGitpodId = "gitpod"
