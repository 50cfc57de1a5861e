/*
 * Holds host, port, user name and private key paths as a data class implementing
 * SshConnectionInfo.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo

data class ImportedSshConnectionInfo(
  override val host: String,
  override val port: Int,
  override val userName: String,
  override val privateKeyPaths: List<String>,
) : SshConnectionInfo
