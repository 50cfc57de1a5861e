package com.jetbrains.toolbox.enterprise.plugins

import kotlinx.serialization.Serializable

/** The release channel of a plugin in the organisation's repository, such as "stable" or "eap". */
@Serializable
@JvmInline
value class EnterprisePluginChannel(val value: String) {
    override fun toString() = value

    companion object {
        val stable = EnterprisePluginChannel("stable")
    }
}

/** Which repository of the organisation a plugin was installed from. */
@Serializable
@JvmInline
value class EnterprisePluginSource(val value: String) {
    override fun toString() = value
}
