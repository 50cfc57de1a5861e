/*
 * Implements the diagnostics collector for one SSH connection; collecting additional diagnostics
 * returns without writing anything to the logs folder.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.toolbox.api.remoteDev.deploy.DiagnosticInfoCollector
import okio.FileSystem
import java.nio.file.Path

class SshDiagnosticInfoCollector(
    private val sshConnectionId: SshConnectionId,
    private val fileSystem: FileSystem,
) : DiagnosticInfoCollector {
    override suspend fun collectAdditionalDiagnostics(logsRootFolder: Path) {
    }
}
