/*
 * The closed set of answers the program gives to test commands. It has generic ones (Ok, Failed
 * with a message, a boolean, an optional number, a list of strings) and records describing IDEs,
 * versions, app state, the end user agreement and installed tools. EndUserAgreement also travels
 * as a command payload.
 */
package com.jetbrains.toolbox.tbe.test.access.api

import com.jetbrains.toolbox.EuaConfig
import com.jetbrains.toolbox.platform.build.number.BuildNumber

/** The answer to a [TbeAccessCommand]. */
sealed interface TbeAccessCommandResult {
    data object Ok : TbeAccessCommandResult
    data class Failed(val message: String) : TbeAccessCommandResult
    data class Bool(val value: Boolean) : TbeAccessCommandResult
    /**
     * The value is nullable, so a command can report that there is no number without failing.
     */
    data class LongValue(val value: Long?) : TbeAccessCommandResult
    data class ListOfStrings(val values: List<String>) : TbeAccessCommandResult
    data class AvailableIdes(val ides: List<Ide>) : TbeAccessCommandResult
    data class InstalledIdes(val ides: List<Ide>) : TbeAccessCommandResult
    data class IdeVersions(val versions: List<VersionInfo>) : TbeAccessCommandResult
    data class AppState(val globalState: GlobalState, val enterpriseAccount: EnterpriseAccount?) : TbeAccessCommandResult
    /** Null fields are left as they are when sent as an update. */
    data class EndUserAgreement(val accepted: Boolean?, val lastAccepted: BuildNumber?) : TbeAccessCommandResult
    data class EuaConfigData(val config: EuaConfig) : TbeAccessCommandResult
    /**
     * ordinalBuildNumber is optional, while buildNumber is always present.
     */
    data class ToolVersion(val toolName: String, val versionName: String, val buildNumber: BuildNumber, val ordinalBuildNumber: BuildNumber?) : TbeAccessCommandResult
    data class LocalToolInfo(val vmoptionsPath: String?, val configPath: String?, val installationDirectory: String, val buildNumber: String) : TbeAccessCommandResult
    data class ToolInfo(
        val toolId: IdeId,
        val buildNumber: String,
        val installationDirectory: String,
        val channelId: String,
        val defaultSettingsDirectory: String,
    ) : TbeAccessCommandResult
    /**
     * Pairs two ToolInfo records, one for the agent tools and one for the client tools.
     */
    data class RemoteDevToolsInfo(val rdAgentToolsInfo: ToolInfo, val jbClientToolsInfo: ToolInfo) : TbeAccessCommandResult
}
