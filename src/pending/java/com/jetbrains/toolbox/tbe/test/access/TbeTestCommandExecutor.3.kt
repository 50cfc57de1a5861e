package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommand
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommand.*
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import org.koin.core.component.KoinComponent

/**
 * KoinComponent lets members of this class resolve dependencies from the Koin container.
 */
class TbeTestCommandExecutor : KoinComponent {

  // Dispatches each incoming TBE access command to the executor method that handles it.
  private suspend fun executeCommand(command: TbeAccessCommand): TbeAccessCommandResult = when (command) {
    // Healthcheck returns Ok without calling any executor, so it only shows that commands reach
    // this dispatcher.
    Healthcheck -> TbeAccessCommandResult.Ok
    // Branches without "is" match singleton commands by equality and pass no arguments. Branches
    // with "is" smart-cast the command so its properties can be read.
    CompleteTechnicalOnboarding -> executeCompleteTechnicalOnboarding()
    // The when is used as a value and has no else branch, so every command type must be matched.
    // Adding a command type without a branch here stops the build.
    ListIdes -> executeListIdes()
    is ListIdeVersions -> executeListIdeVersions(command.id)
    ListInstalledIdes -> executeListInstalledIdes()
    JoinTBE -> executeJoinTBE()
    AwaitJoinTBE -> executeAwaitJoinTBE()
    is InstallIde -> executeInstallIde(command.id, command.version)
    CheckIfJoinedTBE -> executeCheckIfJoinedTBE()
    is RunIde -> executeRunIde(command.id)
    is UninstallIde -> executeUninstallIde(command.id)
    LeaveTbe -> executeLeaveTbe()
    is CheckIfUpdateAvailable -> executeCheckIfUpdateAvailable(command.id)
    is Update -> executeUpdate(command.id)
    is ChangeIdeUpdateQuality -> executeChangeIdeUpdateQuality(command)
    is CheckIfDowngradeAvailable -> executeCheckIfDowngradeAvailable(command.id)
    is Downgrade -> executeDowngrade(command.id)
    // CheckForUpdates takes no id, unlike CheckIfUpdateAvailable, which is matched by type and
    // passes command.id.
    CheckForUpdates -> executeCheckForUpdates()
    is ResetSettings -> executeResetSettings(command.id)
    GetAppState -> executeGetAppState()
    ExitToolbox -> executeExitToolbox()
    CheckIfToolboxVersionRestricted -> executeCheckIfToolboxVersionRestricted()
    is GetInstalledIdeInfo -> findLocalToolInfo(command.id)
    is Login -> executeLogin(command.accountData)
    Logout -> executeLogout()
    is AuthorizeOnAgent -> getRemoteDevCommandExecutor().authorizeOnAgent(command.connection, command.accountData)
    is InstallRemoteIde -> getRemoteDevCommandExecutor().installRemoteTool(command.connection, command.ideId, command.qualityName, command.versionName)
    is RunIdeInRemoteDev -> getRemoteDevCommandExecutor().runIdeInRemoteDevMode(command.connection, command.ideId, command.projectPath)
    is CreateRemoteSshEnvironment -> getRemoteDevCommandExecutor().createEnvironment(command.connection)
    is UninstallRemoteIde -> getRemoteDevCommandExecutor().uninstallRemoteTool(command.connection, command.ideId)
    is ShowSshEnvironment -> showSshEnvironment(command.connection)
    is CollectRemoteLogs -> getRemoteDevCommandExecutor().collectLogs(command.connection, command.backendChannelId)
    // ShowWindow and HideWindow are separate singleton commands, each with its own handler.
    ShowWindow -> executeShowWindow()
    HideWindow -> executeHideWindow()
    GetHandledUrls -> executeGetHandledUrls()
    is IsLocalToolRunning -> executeIsLocalToolRunning(command.id)
    is IsRemoteToolRunning -> executeIsRemoteToolRunning(command.connection, command.id)
    is AddCustomFeed -> executeAddCustomFeed(command.feedSource, command.feedUrl, command.updateFilter)
    is UpdateToolbox -> executeToolboxUpdate(command.feedSource, command.feedUrl, command.updateFilter)
    GetToolboxInfo -> executeGetToolboxInfo()
    is GetUserPreferences -> executeGetUserPreferences(command.path, command.key)
    GetUserAgreementConfig -> executeGetUserAgreementConfig()
    GetUserAgreement -> executeGetUserAgreementInfo()
    is UpdateUserAgreement -> executeUpdateUserAgreement(command.agreement)
    is EnableStatistics -> executeEnableStatistics(command.enabled)
    is CleanUpDownloadCache -> cleanUpDownloadCache(command.force)
    is GetDownloadCacheSize -> getDownloadCacheSize()
    is GetInstalledPlugins -> executeGetInstalledPlugins()
    ForceLogsFlush -> executeForceLogsFlush()
    is GetCodeCanvasLoginUrl -> getCodeCanvasCommandExecutor().initiateLogin(command.host)
    is IsCodeCanvasPluginAuthorized -> getCodeCanvasCommandExecutor().isPluginAuthorized()
    is CreateCodeCanvasDevEnv -> getCodeCanvasCommandExecutor().createDevEnvironment(command.templateId)
    is QueryCodeCanvasDevEnvStatus -> getCodeCanvasCommandExecutor().queryDevEnvStatus(command.devEnvId)
    is StopCodeCanvasDevEnv -> getCodeCanvasCommandExecutor().stopDevEnvironment(command.devEnvId)
    is DeleteCodeCanvasDevEnv -> getCodeCanvasCommandExecutor().deleteDevEnvironment(command.devEnvId)
    is InstallCodeCanvasFrontend -> getCodeCanvasCommandExecutor().installFrontEnd(command.devEnvId, command.remoteDevToolInfo)
    is GetCodeCanvasSshConnectionCommand -> getCodeCanvasCommandExecutor().getSshConnectionCommand(command.devEnvId)
    is GetCodeCanvasSshKeys -> getCodeCanvasCommandExecutor().getSshKeys(command.devEnvId)
    is OpenCodeCanvasFrontend -> getCodeCanvasCommandExecutor().runAfterCreationHandle(command.devEnvId, command.remoteDevToolInfo)
    is CollectCodeCanvasRemoteLogs -> getCodeCanvasCommandExecutor().collectRemoteLogs(command.devEnvId, command.backendChannelId)
  }
}
