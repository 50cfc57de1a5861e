/*
 * Imports SSH configurations from two XML files in the options folder of a configuration
 * directory, reading them through the injected FileSystem. Each file is parsed separately, and a
 * missing file or any exception yields an empty list for that file alone. The configs are then
 * joined with the recent connections by id.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.intellij

import java.io.IOException
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class IntellijSshConfigImporter(private val fs: FileSystem) {

  fun import(configPath: Path): List<IntellijImportedConfiguration> {
    Logger.info("Importing IntelliJ SSH configuration from $configPath")
    val sshConfigsPath = configPath.resolve("options").resolve("sshConfigs.xml")

    val sshConfigs = try {
      if (fs.exists(sshConfigsPath)) {
        // use closes the source even when parsing throws.
        fs.source(sshConfigsPath).buffer().use { IntellijSshConfigsParser.parse(it.inputStream()) }
      } else {
        emptyList()
      }
    } catch (e: IOException) {
      Logger.warn(e, "Couldn't read IntelliJ SSH configuration from $sshConfigsPath")
      emptyList()
    } catch (e: Exception) {
      Logger.warn(e, "Unexpected exception during IntelliJ SSH configuration import")
      emptyList()
    }

    val sshRecentsPath = configPath.resolve("options").resolve("sshRecentConnections.v2.xml")
    val sshRecents = try {
      if (fs.exists(sshRecentsPath)) {
        fs.source(sshRecentsPath).buffer().use { IntellijSshRecentConnectionsParser.parse(it.inputStream()) }
      } else {
        emptyList()
      }
    } catch (e: IOException) {
      Logger.warn(e, "Couldn't read IntelliJ SSH recent connections from $sshRecentsPath")
      emptyList()
    } catch (e: Exception) {
      Logger.warn(e, "Unexpected exception during IntelliJ SSH recent connections import")
      emptyList()
    }

    // Only configs drive the result: recents whose id matches no config are dropped, so no configs
    // means an empty result.
    return merge(sshConfigs, sshRecents)
  }

  // Attaches to each config the projects of all recent connections with the same config id
  private fun merge(
    configs: List<IntellijSshConfig>,
    recents: List<IntellijSshRecentConnections>
  ): List<IntellijImportedConfiguration> {
    val recentsMap = recents.groupBy { it.configId }
    return configs.map { config ->
      val id = config.id
      // E.g. two recents with id a give config a both project lists concatenated; a config with no
      // matching recents gets an empty list.
      val projects = recentsMap[config.id]?.flatMap { it.projects } ?: emptyList()
      IntellijImportedConfiguration(config, IntellijSshRecentConnections(id, projects))
    }
  }
}
