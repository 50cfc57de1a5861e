/*
 * Holds one current enterprise machine config in a state flow and prefers the admin-level file
 * over the user-level one. At construction it reads the admin file and falls back to the user
 * file. Once watchConfigFilesForChanges is called, a file watcher keeps the flow in step with both
 * files. Configs accepted from a link, and leaving the organization, touch only the user file.
 * Both are refused while an admin config is active. Readers observe config, or solidConfig, which
 * holds only the machine config.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.FileSystem
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
internal class EnterpriseConfigManagerImpl(
  private val enterpriseMachineConfigStorage: EnterpriseMachineConfigStorage,
  private val coroutineScope: CoroutineScope,
) : EnterpriseConfigManager {

  /**
   * The storage is read synchronously during construction, with the admin file winning. If neither
   * file yields a config, the flow starts at null.
   */
  private val _config = MutableStateFlow<EnterpriseConfig?>(
    tryReadAdminConfig()?.let {
      EnterpriseConfig(it, true, enterpriseMachineConfigStorage.adminConfigPath)
    } ?: tryReadUserConfig()?.let {
      EnterpriseConfig(it, false, enterpriseMachineConfigStorage.userConfigPath)
    }
  )
  override val config: StateFlow<EnterpriseConfig?> = _config.asStateFlow()

  /**
   * The mapping keeps only the machine config and gives null when config is null.
   */
  override val solidConfig: StateFlow<TbeMachineConfig?> = config.mapState { it?.machineConfig }

  /**
   * Null from storage means nothing to enable, and the log line is written only on a successful
   * read.
   */
  private fun tryReadAdminConfig(): TbeMachineConfig? {
    val config = enterpriseMachineConfigStorage.readAdminConfig()
    if (config != null) {
      Logger.info("Enabling the admin enterprise config at ${enterpriseMachineConfigStorage.adminConfigPath}")
    }
    return config
  }

  private fun tryReadUserConfig(): TbeMachineConfig? {
    val config = enterpriseMachineConfigStorage.readUserConfig()
    if (config != null) {
      Logger.info("Enabling the user enterprise config at ${enterpriseMachineConfigStorage.userConfigPath}")
    }
    return config
  }

  fun watchConfigFilesForChanges(filewatcher: FileSystemWatcher) {
    // watch the user and admin config files for changes
    val userConfigPath = enterpriseMachineConfigStorage.userConfigPath
    val adminConfigPath = enterpriseMachineConfigStorage.adminConfigPath

    // Both paths are registered before collecting, and the filter below drops events for any other
    // file.
    filewatcher.watch(userConfigPath, adminConfigPath)

    val adminCoroutineScope = coroutineScope

    // The collector lives as long as coroutineScope, and each event is handled in turn on
    // Dispatchers.IO.
    adminCoroutineScope.launch {
      filewatcher
        .changesIn(
          userConfigPath,
          adminConfigPath
        )
        .filter { it.file == adminConfigPath || it.file == userConfigPath }
        .shareIn(this, SharingStarted.WhileSubscribed(), 0).collect {
          withContext(Dispatchers.IO) {
            // Existence is checked when the event is handled, not taken from the event. So a file
            // deleted and recreated before handling goes down the "exists" path.
            val currentFileInfo = FileSystem.SYSTEM.exists(it.file)

            when (it.file) {
              adminConfigPath -> {
                // With the admin file gone, the user file becomes active if it is readable;
                // otherwise config becomes null.
                if (!currentFileInfo) {
                  Logger.warn("The admin config file was removed")
                  _config.value = tryReadUserConfig()?.let { userConfig ->
                    EnterpriseConfig(userConfig, false, userConfigPath)
                  }
                } else {
                  val adminConfig = tryReadAdminConfig()
                  if (adminConfig != null) {
                    Logger.info("The admin config file was modified")
                    _config.value = EnterpriseConfig(adminConfig, true, adminConfigPath)
                  } else {
                    // The admin file exists but reads as null. An active admin config is then
                    // replaced by the user config, or by null. A user-sourced or null config is
                    // returned as is. The boolean result only chooses the log message.
                    if (_config.updateAndReturnChanged {
                        if (it?.fromAdminConfig != true) it else {
                          val otherConfig = enterpriseMachineConfigStorage.readUserConfig()
                          if (otherConfig != null) {
                            EnterpriseConfig(
                              machineConfig = otherConfig, fromAdminConfig = false,
                              configPath = userConfigPath
                            )
                          } else {
                            null
                          }
                        }
                      }) {
                      Logger.info("The admin config file was deleted")
                    } else {
                      Logger.info("The admin config file was modified to an invalid format")
                    }
                  }
                }
              }

              userConfigPath -> {
                if (!currentFileInfo) {
                  // The user file is gone, so an admin-sourced config stays. Otherwise the admin
                  // file is read as a fallback, giving null if that also yields nothing.
                  if (_config.updateAndReturnChanged {
                      if (it?.fromAdminConfig == true) it else {
                        val otherConfig = enterpriseMachineConfigStorage.readAdminConfig()
                        if (otherConfig != null) {
                          EnterpriseConfig(
                            machineConfig = otherConfig,
                            fromAdminConfig = true,
                            configPath = adminConfigPath
                          )
                        } else {
                          null
                        }
                      }
                    }) {
                    Logger.warn("The user config file was removed, now using admin config file")
                  } else {
                    Logger.warn("The user config file was removed")
                  }
                } else {
                  val userConfig = tryReadUserConfig()
                  if (userConfig != null) {
                    // A readable user file replaces only a non-admin or null config; an active
                    // admin config is kept.
                    if (_config.updateAndReturnChanged {
                        if (it?.fromAdminConfig == true) it else {
                          EnterpriseConfig(
                            machineConfig = userConfig, fromAdminConfig = false,
                            configPath = userConfigPath
                          )
                        }
                      })
                      Logger.info("The user config file was created")
                    else
                      Logger.info("The user config file was modified")
                  } else {
                    // An unreadable user file leaves the current config untouched, unlike the
                    // admin branch, which may clear it.
                    Logger.info("The user config file was modified to an invalid format")
                  }
                }
              }
            }
          }
        }
    }
  }

  /**
   * Accept a new config from the toolbox link that has been opened.
   * We only allow accepting non-admin config files.
   */
  override suspend fun acceptConfigFromLink(newConfig: ToolboxEnterpriseMachineConfigSuggestion) {
    val oldConfig = _config.value
    // When isAdminLevelConfig holds, the link config is dropped, and neither the flow nor the user
    // file changes.
    if (oldConfig.isAdminLevelConfig) {
      Logger.warn("Accepting a user enterprise config has no effect due to the presence of the admin config at ${oldConfig?.configPath}")
      return
    }

    Logger.info("Accepted a new user enterprise config")
    // The flow is set before the file is written. If watching is active, the write then also
    // reaches the user-file branch, which re-reads the file.
    _config.value = EnterpriseConfig(newConfig.config, false, enterpriseMachineConfigStorage.userConfigPath)
    enterpriseMachineConfigStorage.saveUserConfig(newConfig.config)
  }

  override suspend fun leaveOrganization() {
    val oldConfig = _config.value
    if (oldConfig.isAdminLevelConfig) {
      Logger.error("Cannot leave organization when using admin config from ${oldConfig?.configPath}")
    } else {
      // The URL is read only for the log line, before the config is cleared.
      val serverUrl = config.value?.machineConfig?.tbeServerUrl
      Logger.info("Leaving organization $serverUrl")
      enterpriseMachineConfigStorage.removeUserConfig()
      // If watching is active, the user-file deletion branch then sees this null config. If the
      // admin file reads, that branch switches the flow to it.
      _config.value = null
    }
  }
}
