package com.jetbrains.toolbox.gateway.ssh.configImport

import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.ImportedSshConnectionInfo
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshRecentProject
import com.jetbrains.toolbox.gateway.ssh.configImport.openssh.OpenSshImportedConfigsProviderImpl

/**
 * One host found in another program's SSH configuration: [alias] is what the user types to reach it
 * (an OpenSSH Host alias, or user@host:port), [title] a longer name for lists, [projects] the remote
 * projects known to have been opened on it.
 */
data class ImportedSshConfig(
  val id: String,
  val alias: String,
  val title: String,
  val connectionInfo: ImportedSshConnectionInfo,
  val projects: List<IntellijSshRecentProject> = emptyList(),
)

/** The hosts of one configuration source; [source] tells sources apart ("openssh", or an IDE's tool id). */
data class ImportedSshConfigs(
  val source: String,
  val name: String,
  val configs: List<ImportedSshConfig>,
)

/** Reads hosts from another program's SSH configuration. */
interface ImportedSshConfigProvider {
  suspend fun getImportedSshConfigs(): List<ImportedSshConfigs>
}

/** Builds the reader of the OpenSSH configuration file at a given path. */
fun interface OpenSshImportedConfigsProviderFactory {
  fun create(configPath: String): OpenSshImportedConfigsProviderImpl
}
