package com.jetbrains.toolbox.gateway

/** What a remote IDE backend reports about itself when it runs without a user at its machine. */
data class UnattendedHostStatus(
    val appPid: Long,
    val appVersion: String,
    val runtimeVersion: String,
    val unattendedMode: Boolean,
    val backendUnresponsive: Boolean,
    val modalDialogIsOpened: Boolean,
    val idePath: String,
    val joinLink: String?,
    val httpLink: String?,
    val gatewayLink: String?,
)
