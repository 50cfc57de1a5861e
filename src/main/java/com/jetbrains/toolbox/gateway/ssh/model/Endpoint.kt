package com.jetbrains.toolbox.gateway.ssh.model

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import kotlinx.serialization.Serializable

/** An SSH environment as the user entered it: host, port, user, keys and config, stored with the environment. */
@Serializable
data class Endpoint(
    override val host: String,
    override val port: Int = 22,
    val user: String? = null,
    /** Ask for a password when no key works. */
    val askPassWhenNoKey: Boolean = true,
    val key: List<String>? = null,
    val knownHost: String? = null,
    override val sshConfigPath: String? = null,
    val timeoutMillis: Long? = null,
) : SshConnectionInfo {
    override val userName: String? get() = user
    override val privateKeyPaths: List<String>? get() = key
    override val shouldAskForPassword: Boolean get() = askPassWhenNoKey
    override val connectionTimeoutMillis: Long? get() = timeoutMillis
}
