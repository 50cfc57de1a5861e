package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.getEnterprise
import com.jetbrains.toolbox.enterprise.isAdminLevelConfig
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialog
import com.jetbrains.toolbox.settings.Onboarding
import com.jetbrains.toolbox.tbe.test.access.api.Ide
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolsInfoOrNull
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent
import org.tinylog.kotlin.Logger

/**
 * Runs test-access commands. Expected refusals come back as Failed with a message.
 */
class TbeTestCommandExecutor : KoinComponent {

  private suspend fun executeGetInstalledPlugins(): TbeAccessCommandResult {
    // Waits for the initial load first, so the installed list is not read before it is populated.
    getPluginManager().awaitInitialLoading()
    val plugins = getPluginManager().alreadyInstalledPlugins.value.values.map { it.readable }
    return TbeAccessCommandResult.ListOfStrings(plugins)
  }

  private fun executeGetHandledUrls(): TbeAccessCommandResult {
    return TbeAccessCommandResult.ListOfStrings(getTestJetBrainsProtocolHandler().getArrivedLinks().map { it.toString() })
  }

  private fun executeCompleteTechnicalOnboarding(): TbeAccessCommandResult {
    getStorageManager().storage.update { it.copy(onboardingStep = Onboarding.finished) }
    return TbeAccessCommandResult.Ok
  }

  private fun executeGetUserAgreementInfo(): TbeAccessCommandResult {
    return TbeAccessCommandResult.EndUserAgreement(
      getEndUserAgreementManager().accepted,
      getEndUserAgreementManager().lastAccepted
    )
  }


  private fun executeUpdateUserAgreement(
    agreementUpdate: TbeAccessCommandResult.EndUserAgreement
  ): TbeAccessCommandResult {
    // Null fields leave the stored values unchanged, so a partial update is allowed.
    agreementUpdate.accepted?.let {
      getEndUserAgreementManager().accepted = it
    }
    agreementUpdate.lastAccepted?.let {
      getEndUserAgreementManager().lastAccepted = it
    }
    return TbeAccessCommandResult.Ok
  }


  internal suspend fun executeJoinTBE(): TbeAccessCommandResult {
    val config = getConfigManager().config.value
    if (config.isAdminLevelConfig) {
      return TbeAccessCommandResult.Failed("Admin machine config exists in the file system.")
    }
    // Any existing config blocks joining. The admin check runs first so that case gets its own
    // message.
    if (config != null) {
      return TbeAccessCommandResult.Failed("Machine config already exists for serverUrl=${getConfigManager().config.value?.machineConfig?.tbeServerUrl}")
    }
    val account = getAccountManager().getEnterprise()
    if (account.activeAccount.value != null) {
      return TbeAccessCommandResult.Failed("Enterprise account already exists.")
    }

    // Waits for the dialog that offers an enterprise config
    val configUrl = awaitUIState<UIModalState.CandidateEnterpriseConfig>().configUrl

    // A link that fails to read or validate returns Failed before any config is accepted.
    val configFromLink = getInvitationManager().readAndValidate(configUrl) ?: return TbeAccessCommandResult.Failed(
        "Cannot read and validate machine config from $configUrl"
      )

    // The order is accept config, finish the invitation, then open login using the config read
    // from the link.
    getConfigManager().acceptConfigFromLink(configFromLink)
    getInvitationManager().done()
    getUrlHandler().openUrl(account.initiateLogin(configFromLink.config))
    return TbeAccessCommandResult.Ok
  }

  private suspend fun executeAwaitJoinTBE(): TbeAccessCommandResult {
    if (getConfigManager().config.value == null) {
      return TbeAccessCommandResult.Failed("Machine config does not exist.")
    }
    val provider = getAccountManager().getEnterprise()
    // Suspends until an enterprise account becomes active; the shown code sets no timeout.
    provider.activeAccount.filterNotNull().first()
    // Waits for the first refresh status that is no longer in progress
    getApplicationsRefresher().status.filter { !it.isInProgress }.first().let {
      // Only a Failed status is reported; any other finished status counts as success.
      if (it is ApplicationsRefreshStatus.Failed) {
        return TbeAccessCommandResult.Failed("Refresh failed with ${it.error}.")
      }
    }
    return TbeAccessCommandResult.Ok
  }

  private fun executeCheckIfToolboxVersionRestricted(): TbeAccessCommandResult {
    val dialog = getVersionUpdateDialogProvider().dialog.value
    // Only UnsupportedVersion counts as restricted; any other dialog returns Ok.
    if (dialog is ToolboxVersionUpdateDialog.UnsupportedVersion) {
      return TbeAccessCommandResult.Failed("Version dialog is not empty.")
    }
    return TbeAccessCommandResult.Ok
  }

  internal suspend fun executeListIdes(): TbeAccessCommandResult {
    val availableTools = getAvailableToolsFacade().getTools()
    val ides = availableTools.queryToolsInfoOrNull(ToolPredicate.All)
      ?.map {
        Ide(
          id = IdeId(it.toolId.value), name = it.name, logoUrl = null
        )
      }

    Logger.debug("listIdes: ${ides?.joinToString()}")
    // A null query result becomes an empty list. logoUrl is always null here.
    return TbeAccessCommandResult.AvailableIdes(ides ?: emptyList())
  }

}
