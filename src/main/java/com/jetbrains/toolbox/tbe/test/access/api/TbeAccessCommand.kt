/*
 * Defines how automated tests control the program. It declares the identifiers and records that
 * tests pass in, the modal state reported back to them, and the closed set of commands a test can
 * send. Each command is a subtype of a sealed interface, so an exhaustive when over them must
 * handle every case, and adding a command breaks such a when until it is covered. Answers come
 * back as TbeAccessCommandResult types.
 */
package com.jetbrains.toolbox.tbe.test.access.api

import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.tools.model.UpdateFilter

/** An IDE of the feed by its tool id. */
data class IdeId(val value: String)

/**
 * IDEs are listed with their IdeId, which a test can pass back to the commands below.
 */
data class Ide(val id: IdeId, val name: String, val logoUrl: String?)

data class VersionInfo(val name: String, val quality: String, val qualityOrder: Int)

/** The remote machine a remote-development command works on (an SSH environment). */
data class Connection(val hostAddress: String, val port: Int, val userName: String, val pathToPrivateKey: String)

/**
 * The credentials carried by Login and AuthorizeOnAgent.
 */
data class AccountData(val jbaLogin: String, val password: String, val email: String)

/**
 * Reported inside AppState, where it may be null.
 */
data class EnterpriseAccount(val fullName: String, val email: String, val tbeServerUrl: String)

/** The program's modal state as the tests see it. */
sealed interface GlobalState {
    data object Normal : GlobalState
    data object CandidateEnterpriseConfig : GlobalState
    /**
     * Any other state, carried only by its name.
     */
    data class Other(val name: String) : GlobalState
}

/** What automated tests ask the program to do. */
sealed interface TbeAccessCommand {
    data object Healthcheck : TbeAccessCommand
    data object CompleteTechnicalOnboarding : TbeAccessCommand
    data object ListIdes : TbeAccessCommand
    /**
     * Most commands about one IDE take its IdeId. Those aimed at a remote machine also take that
     * machine's Connection.
     */
    data class ListIdeVersions(val id: IdeId) : TbeAccessCommand
    data object ListInstalledIdes : TbeAccessCommand
    data object JoinTBE : TbeAccessCommand
    data object AwaitJoinTBE : TbeAccessCommand
    data class InstallIde(val id: IdeId, val version: String?) : TbeAccessCommand
    data object CheckIfJoinedTBE : TbeAccessCommand
    data class RunIde(val id: IdeId) : TbeAccessCommand
    data class UninstallIde(val id: IdeId) : TbeAccessCommand
    data object LeaveTbe : TbeAccessCommand
    data class CheckIfUpdateAvailable(val id: IdeId) : TbeAccessCommand
    data class Update(val id: IdeId) : TbeAccessCommand
    /** [value] true adds [channelId] to the channels whose quality is overridden, false removes it. */
    data class ChangeIdeUpdateQuality(val id: IdeId, val channelId: String, val value: Boolean, val updateFilter: UpdateFilter) : TbeAccessCommand
    data class CheckIfDowngradeAvailable(val id: IdeId) : TbeAccessCommand
    data class Downgrade(val id: IdeId) : TbeAccessCommand
    data object CheckForUpdates : TbeAccessCommand
    data class ResetSettings(val id: IdeId) : TbeAccessCommand
    data object GetAppState : TbeAccessCommand
    data object ExitToolbox : TbeAccessCommand
    data object CheckIfToolboxVersionRestricted : TbeAccessCommand
    data class GetInstalledIdeInfo(val id: IdeId) : TbeAccessCommand
    data class Login(val accountData: AccountData) : TbeAccessCommand
    data object Logout : TbeAccessCommand
    data class AuthorizeOnAgent(val connection: Connection, val accountData: AccountData) : TbeAccessCommand
    /**
     * Both names are optional and match the parameters of installRemoteToolBuild, which looks for
     * the versionName match first and otherwise the qualityName one.
     */
    data class InstallRemoteIde(val connection: Connection, val ideId: IdeId, val qualityName: String?, val versionName: String?) : TbeAccessCommand
    data class RunIdeInRemoteDev(val connection: Connection, val ideId: IdeId, val projectPath: String?) : TbeAccessCommand
    data class CreateRemoteSshEnvironment(val connection: Connection) : TbeAccessCommand
    data class UninstallRemoteIde(val connection: Connection, val ideId: IdeId) : TbeAccessCommand
    data class ShowSshEnvironment(val connection: Connection) : TbeAccessCommand
    /**
     * collectLogsBlock serves this shape. It gathers the environment's logs together with those of
     * the IDE backendChannelId, and answers either a one-element ListOfStrings holding the archive
     * path or Failed.
     */
    data class CollectRemoteLogs(val connection: Connection, val backendChannelId: String) : TbeAccessCommand
    data object ShowWindow : TbeAccessCommand
    data object HideWindow : TbeAccessCommand
    data object GetHandledUrls : TbeAccessCommand
    data class IsLocalToolRunning(val id: IdeId) : TbeAccessCommand
    data class IsRemoteToolRunning(val connection: Connection, val id: IdeId) : TbeAccessCommand
    data class AddCustomFeed(val feedSource: ToolFeedSource, val feedUrl: String, val updateFilter: UpdateFilter) : TbeAccessCommand
    data class UpdateToolbox(val feedSource: ToolFeedSource, val feedUrl: String, val updateFilter: UpdateFilter) : TbeAccessCommand
    data object GetToolboxInfo : TbeAccessCommand
    data class GetUserPreferences(val path: String, val key: String) : TbeAccessCommand
    data object GetUserAgreementConfig : TbeAccessCommand
    data object GetUserAgreement : TbeAccessCommand
    /**
     * The payload is a result type. By EndUserAgreement's own rule, its null fields leave those
     * values as they are.
     */
    data class UpdateUserAgreement(val agreement: TbeAccessCommandResult.EndUserAgreement) : TbeAccessCommand
    data class EnableStatistics(val enabled: Boolean) : TbeAccessCommand
    data class CleanUpDownloadCache(val force: Boolean) : TbeAccessCommand
    data object GetDownloadCacheSize : TbeAccessCommand
    data object GetInstalledPlugins : TbeAccessCommand
    data object ForceLogsFlush : TbeAccessCommand
    data class GetCodeCanvasLoginUrl(val host: String) : TbeAccessCommand
    data object IsCodeCanvasPluginAuthorized : TbeAccessCommand
    /**
     * Creation takes a template id. The CodeCanvas commands after it address the resulting
     * environment by devEnvId.
     */
    data class CreateCodeCanvasDevEnv(val templateId: String) : TbeAccessCommand
    data class QueryCodeCanvasDevEnvStatus(val devEnvId: String) : TbeAccessCommand
    data class StopCodeCanvasDevEnv(val devEnvId: String) : TbeAccessCommand
    data class DeleteCodeCanvasDevEnv(val devEnvId: String) : TbeAccessCommand
    /**
     * Takes a ToolInfo, the same record that results carry, so a test can send back what an
     * earlier answer gave it.
     */
    data class InstallCodeCanvasFrontend(val devEnvId: String, val remoteDevToolInfo: TbeAccessCommandResult.ToolInfo) : TbeAccessCommand
    data class GetCodeCanvasSshConnectionCommand(val devEnvId: String) : TbeAccessCommand
    data class GetCodeCanvasSshKeys(val devEnvId: String) : TbeAccessCommand
    data class OpenCodeCanvasFrontend(val devEnvId: String, val remoteDevToolInfo: TbeAccessCommandResult.ToolInfo) : TbeAccessCommand
    /**
     * Like CollectRemoteLogs, but the environment is found by devEnvId instead of an SSH
     * Connection.
     */
    data class CollectCodeCanvasRemoteLogs(val devEnvId: String, val backendChannelId: String) : TbeAccessCommand
}
