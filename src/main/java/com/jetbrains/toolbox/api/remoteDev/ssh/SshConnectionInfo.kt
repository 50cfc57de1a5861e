package com.jetbrains.toolbox.api.remoteDev.ssh

/** How to reach an environment over SSH, as a plugin gives it. */
interface SshConnectionInfo {
    val host: String
    /** 0 for the default port. */
    val port: Int
    val userName: String?
    val privateKeyPaths: List<String>? get() = null
    /** Keys given as their contents. */
    val privateKeys: List<ByteArray>? get() = null
    val sshConfigPath: String? get() = null
    /** Config lines that go before the file at [sshConfigPath]. */
    val sshConfig: String? get() = null
    val environment: Map<String, String>? get() = null
    val shouldUseSystemConfiguration: Boolean get() = true
    val shouldUseSystemSshAgent: Boolean get() = true
    val shouldAskForPassword: Boolean get() = true
    val askpassExecutable: String? get() = null
    val connectionTimeoutMillis: Long? get() = null
}
