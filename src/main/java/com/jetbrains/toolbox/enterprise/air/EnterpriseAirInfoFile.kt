/*
 * Mirrors the joined organisation's server URL into a JSON file for another tool. The manager
 * watches the configuration and, on each distinct server URL, has the editor write that URL
 * together with this program's absolute path, or delete the file when no organisation is
 * configured; the editor does its file work on the IO dispatcher.
 */
package com.jetbrains.toolbox.enterprise.air

import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/** What the Air tool reads to find the organisation server and this program. */
@Serializable
data class EnterpriseAirInfo(val tbeServerUrl: String, val toolboxExecutablePath: String)

/** Writes and removes the info file. */
class EnterpriseAirInfoFileEditor(
  private val fileSystem: FileSystem,
  private val path: Path,
) {
  suspend fun write(info: EnterpriseAirInfo) = withContext(Dispatchers.IO) {
    // The parent directories are created first, so the first write after joining does not fail on
    // a missing folder.
    path.parent?.let { fileSystem.createDirectories(it) }
    fileSystem.write(path) { writeUtf8(Json.encodeToString(EnterpriseAirInfo.serializer(), info)) }
  }

  /**
   * mustExist = false makes deleting an absent file a no-op.
   */
  suspend fun delete() = withContext(Dispatchers.IO) { fileSystem.delete(path, mustExist = false) }
}

/** Keeps the info file in step with the organisation configuration: written while one is joined, removed after. */
class EnterpriseAirInfoFileManager(
  configManager: EnterpriseConfigManager,
  private val enterpriseAirInfoFileEditor: EnterpriseAirInfoFileEditor,
  private val executablePathProvider: ExecutablePathProvider,
  coroutineScope: CoroutineScope,
) {
  init {
    coroutineScope.launch {
      // The current value is acted on at start, so a null deletes a leftover file;
      // distinctUntilChanged stops a configuration change that keeps the same URL from rewriting
      // the file. A failure is only logged, and later values are still handled.
      configManager.config.map { it?.machineConfig?.tbeServerUrl }.distinctUntilChanged().collect { serverUrl ->
        runCatching {
          if (serverUrl == null) enterpriseAirInfoFileEditor.delete()
          else enterpriseAirInfoFileEditor.write(EnterpriseAirInfo(serverUrl, executablePathProvider.getAbsolutePath()))
        }.onFailure { Logger.warn(it) { "Can't update the Air info file" } }
      }
    }
  }
}
