package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.accounts.getEnterprise
import com.jetbrains.toolbox.accounts.getJba
import com.jetbrains.toolbox.intellij.vmoptions.getVmoptionsPath
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tbe.test.access.api.AccountData
import com.jetbrains.toolbox.tbe.test.access.api.EnterpriseAccount
import com.jetbrains.toolbox.tbe.test.access.api.GlobalState
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import org.koin.core.component.KoinComponent

class TbeTestCommandExecutor : KoinComponent {

    private class ChannelStateWithId(
        val id: ChannelId,
        val state: ChannelState,
    )

    private fun executeGetAppState(): TbeAccessCommandResult {
        /**
         * Modal states without a mapping are reported by their class name.
         */
        val globalState = when (val state = getUiGlobalState().state.value) {
            is UIModalState.Normal -> GlobalState.Normal
            is UIModalState.CandidateEnterpriseConfig -> GlobalState.CandidateEnterpriseConfig
            else ->GlobalState.Other(state.javaClass.name)
        }
        val activeAccount = getAccountManager().getEnterprise().activeAccount.value?.let {
            EnterpriseAccount(
                it.fullName,
                it.email,
                it.tbeServerUrl,
            )
        }
        return TbeAccessCommandResult.AppState(globalState, activeAccount)
    }

    /**
     * The return type is Nothing, so callers treat this call as never returning normally.
     */
    private suspend fun executeExitToolbox(): Nothing {
        getExitTrigger().exit("Exit is triggered via API")
    }

    private suspend fun findLocalToolInfo(id: IdeId): TbeAccessCommandResult {
        val info = findChannelInfo(id) ?: return TbeAccessCommandResult.Failed("can't find $id")
        // Reads the model a second time, so the channel can have vanished since findChannelInfo;
        // that case returns Failed instead of throwing.
        val channelState = getToolManager().model.value[info.id]
            ?: return TbeAccessCommandResult.Failed("Couldn't find meta for ${info.id}")
        // A channel can hold a tool that is not installed yet; only InstalledTool has a build
        // number and paths.
        val installedTool = channelState.tool as? InstalledTool
            ?: return TbeAccessCommandResult.Failed("Tool in ${info.id} is not installed yet")
        val toolInstance = ToolInstance(channelState.channel, installedTool)
        val installationDir = channelState.channel.installationDirectory
        val configPath = getIntellijDirsPathResolver().resolveConfigurationDirectoryPath(toolInstance)
        val vmoptionsPath = getVmoptionsPath(toolInstance)
        // The vmoptions and config paths may be null and are passed on as null; the installation
        // directory is always set.
        return TbeAccessCommandResult.LocalToolInfo(
            vmoptionsPath?.toFile()?.absolutePath,
            configPath?.toString(),
            installationDir.toFile().absolutePath,
            installedTool.buildNumber.toString(),
        )
    }

    private suspend fun executeLogin(account: AccountData): TbeAccessCommandResult.Ok {
        val accountData = AccountProvider.provideAccount(
            account.jbaLogin,
            account.password,
            account.jbaLogin,
            account.email,
        )
        getAccountManager().getJba().handleCredentials(accountData.account, accountData.authorization)
        return TbeAccessCommandResult.Ok
    }

    private suspend fun executeLogout(): TbeAccessCommandResult{
        // Logs out every account in a single snapshot of the list; accounts added after this read
        // are not logged out here.
        getAccountManager().getJba().accounts.value.forEach { account ->
            getAccountManager().getJba().logout(account.id)
        }
        // Wait until every account is gone
        getAccountManager().getJba().accounts.filter { it.isEmpty() }.first()
        // Runs only after the JBA account list has been observed empty, so leaving TBE never
        // overlaps with logouts that are still in progress.
        executeLeaveTbe()
        return TbeAccessCommandResult.Ok
    }

    private suspend fun executeShowWindow(): TbeAccessCommandResult{
        getWindowManager().showWindow()
        return TbeAccessCommandResult.Ok
    }

    private suspend fun executeHideWindow(): TbeAccessCommandResult{
        getWindowManager().hideWindow()
        return TbeAccessCommandResult.Ok
    }

    /**
     * When several channels hold the same tool id, the first entry in map order wins.
     */
    private fun findChannelInfo(id: IdeId): ChannelStateWithId? {
        return getToolManager().model.value
            .toList()
            .firstOrNull { it.second.tool.toolId.value == id.value }
            ?.let { entry ->
                ChannelStateWithId(entry.first, entry.second)
            }
    }

    private fun IdeId.notFound(): String =  "can't find IDE with id $value"

    private fun ToolManager.findInstalledIde(
        id: IdeId,
    ): Map.Entry<ChannelId, ChannelState>? = model.value
        .entries
        .firstOrNull { it.value.tool.toolId.value == id.value }

}
