package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.common.extensions.addFragmentParameter
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import java.net.URI

fun URI.addRemoteIdentity(devEnvironmentName: String): URI {
    // Greedy match strips everything up to the last '@', so "user@host" becomes "host" and "a@b@c"
    // becomes "c". Names without '@' pass through unchanged.
    val remoteIdentity = devEnvironmentName.replace(Regex("(.*)@"), "")
    return addFragmentParameter("remoteId", remoteIdentity)
}

fun URI.addPluginIdentity(pluginId: String): URI {
    val cleanPluginId = when {
        pluginId == "com.coder.toolbox" -> "coder"
        pluginId == "io.gitpod.flex.toolbox" -> "gitpod"
        // Plugin ids outside the allowed list leave the URI unchanged, with no "type" parameter.
        !FusFieldDescriptions.isAllowedPluginId(pluginId) -> return this
        else -> pluginId
    }
    return addFragmentParameter("type", cleanPluginId)
}
