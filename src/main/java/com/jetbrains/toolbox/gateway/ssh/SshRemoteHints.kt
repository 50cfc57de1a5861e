package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.remoteDev.EnvironmentId
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.api.ui.components.TextField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.api.ui.components.ValidationResult
import com.jetbrains.toolbox.api.ui.components.validate
import com.jetbrains.toolbox.gateway.hints.EnvironmentHint
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfig
import com.jetbrains.toolbox.gateway.ssh.configImport.ImportedSshConfigs
import com.jetbrains.toolbox.gateway.ssh.model.Endpoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.tinylog.kotlin.Logger

/** The endpoint a connection read from elsewhere (an imported configuration, a suggestion) stands for. */
fun SshConnectionInfo.toEndpoint(): Endpoint = Endpoint(
  host = host,
  port = port.takeIf { it > 0 } ?: 22,
  user = userName,
  key = privateKeyPaths?.ifEmpty { null },
  sshConfigPath = sshConfigPath,
)

/** The OpenSSH configuration file the plugin imports hosts from; a blank setting means ~/.ssh/config. */
class SshConfigPathProvider(private val settingsStore: PluginSettingsStore, scope: CoroutineScope) {
  private val path = MutableStateFlow(settingsStore[SETTING]?.takeIf { it.isNotBlank() } ?: defaultPath)

  val currentConfigPath: StateFlow<String> = path

  init {
    path.drop(1).onEach { settingsStore[SETTING] = it }.launchIn(scope)
  }

  fun setConfigPath(configPath: String) {
    path.value = configPath.takeIf { it.isNotBlank() } ?: defaultPath
  }

  private companion object {
    const val SETTING = "sshConfigPath"
    val defaultPath: String = System.getProperty("user.home") + "/.ssh/config"
  }
}

/** Suggests making an environment of a host found in an imported configuration, with the projects known there. */
internal fun sshRemoteHint(
  id: String,
  config: ImportedSshConfig,
  importedSshConfigs: ImportedSshConfigs,
  provider: SshRemoteProvider,
): EnvironmentHint {
  val endpoint = config.connectionInfo.toEndpoint()
  return object : EnvironmentHint {
    override val id: String = id
    override val environmentId: String = SshRemoteEnvironment.toUsernameHostPortString(endpoint)
    override val source: String = importedSshConfigs.source
    override val name: String = config.title
    override val description: String = importedSshConfigs.name
    override val projectStubs: List<EnvironmentHint.ProjectStub> = config.projects.mapNotNull { project ->
      EnvironmentHint.ProjectStub(
        name = project.projectPath.trimEnd('/').substringAfterLast('/'),
        description = project.projectPath,
        projectPath = project.projectPath,
        productCode = project.productCode ?: return@mapNotNull null,
        buildNumber = project.buildNumber ?: return@mapNotNull null,
      )
    }

    override fun accept() {
      provider.createEnvironment(config.alias, endpoint, {}, { environmentId, error ->
        if (error == null) {
          provider.idePathService.addIdePaths(environmentId, config.projects.mapNotNull { it.idePath })
        } else {
          Logger.warn("Couldn't add the suggested environment $environmentId: $error")
        }
      })
    }

    override fun reject() {
      provider.rejectedHintsCache.reject(environmentId, id)
    }
  }
}

/** The SSH settings page: the connection timeout and the OpenSSH configuration file; Save keeps both when valid. */
internal fun openSshSettingsPage(
  timeoutField: TextField,
  sshConfigPathField: TextField,
  provider: SshRemoteProvider,
  sshConfigPathValidator: (String) -> ValidationResult,
  title: LocalizableString,
): UiPage = object : UiPage(title) {
  private val page = this
  override val fields = MutableStateFlow(listOf(timeoutField, sshConfigPathField))
  override val actionButtons = MutableStateFlow(listOf<RunnableActionDescription>(object : RunnableActionDescription {
    override val label: LocalizableString = provider.i18n.ptrl("Save")

    override fun run() {
      val path = sshConfigPathField.contentState.value
      // Only a changed path is checked: the pre-filled one (~/.ssh/config unless set) may not exist yet.
      val pathChanged = path != provider.sshConfigPathProvider.currentConfigPath.value
      if (!timeoutField.validate().valid || pathChanged && !sshConfigPathValidator(path).valid) return
      provider.saveSshSettings(timeoutField.contentState.value, path)
      provider.toolboxUi.hideUiPage(page)
    }
  }))
}

/** Brings the program's window up for an environment the user asked to open. */
internal suspend fun SshRemoteProvider.openEnvironmentRequest(environment: SshRemoteEnvironment) {
  Logger.info("Opening environment ${environment.id}")
  toolboxUi.showWindowSuspending()
}

/** Shows the page of the environment. */
internal suspend fun SshRemoteProvider.openEnvironmentPageAction(environment: SshRemoteEnvironment) {
  environmentUiPageManager.showEnvironmentPage(environment.id)
}

/** After an environment made from a link is added: opens the IDE and project the link names, when it asks to. */
internal suspend fun addEnvironmentFromLink(environmentId: String, provider: SshRemoteProvider, link: SshCustomLinkHandler.Result) {
  if (!link.launchIde) return
  provider.remoteDevSessionStarter.start(EnvironmentId(environmentId), link.ideHint, link.projectHint)
}
