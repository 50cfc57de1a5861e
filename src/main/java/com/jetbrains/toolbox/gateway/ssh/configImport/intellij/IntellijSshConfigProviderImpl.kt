/*
 * Turns each IDE's SSH configurations, as returned by the manager, into one imported source per
 * IDE, named by the IDE and told apart by its tool type's string, carrying the projects last
 * opened over each configuration.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfig
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigProvider
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigs

/** The SSH configurations of the installed IDEs, one source per IDE. */
class IntellijSshConfigProviderImpl(private val manager: IntellijSshConfigManager) : ImportedSshConfigProvider {
  override suspend fun getImportedSshConfigs(): List<ImportedSshConfigs> =
    manager.getConfigurations().map { tool ->
      ImportedSshConfigs(
        source = tool.toolType.toString(),
        name = tool.toolName,
        configs = tool.configurations.map { imported ->
          val config = imported.sshConfig
          val alias = "${config.username}@${config.host}:${config.port}"
          ImportedSshConfig(
            id = config.id,
            alias = alias,
            title = alias,
            connectionInfo = ImportedSshConnectionInfo(config.host, config.port, config.username, listOfNotNull(config.keyPath)),
            projects = imported.recentConnections.projects,
          )
        },
      )
    }
}
