package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.yield
import org.koin.core.component.KoinComponent

class TbeTestCommandExecutor : KoinComponent {

    private class ChannelStateWithId(
        val id: ChannelId,
        val state: ChannelState,
    )

    private suspend fun executeUninstallIde(
        id: IdeId,
    ): TbeAccessCommandResult {
        val installed = getToolManager().findInstalledIde(id) ?: return TbeAccessCommandResult.Failed(id.notFound())
        val channelId = installed.key
        val channelState = getToolManager().state[channelId] ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
        val isUninstalled = coroutineScope {
            // Start collecting before uninstalling so the resulting state is not missed
            val finalState = async(start = CoroutineStart.UNDISPATCHED) {
                // The first emitted value is skipped, so only a state emitted after collection
                // began can end the wait. Both Idle and Uninstalled end it, and only Uninstalled
                // counts as success.
                channelState.drop(1).first { it is ChannelState.Idle || it is ChannelState.Uninstalled }
            }
            getToolManager().uninstall(channelId)
            // Reaching Idle instead of Uninstalled is reported as a failure.
            finalState.await() is ChannelState.Uninstalled
        }
        return if (isUninstalled) TbeAccessCommandResult.Ok
        else TbeAccessCommandResult.Failed("Can't uninstall $id.")
    }

    private suspend fun executeLeaveTbe(): TbeAccessCommandResult {
        // Snapshot of the accounts at call time; each is logged out in turn.
        val accounts = getAccountManager().enterprise.accounts.value
        accounts.forEach {
            getAccountManager().enterprise.logout(it.id)
        }
        getEnterpriseConfigManager().leaveOrganization()
        // Wait until all enterprise accounts are gone
        getAccountManager().enterprise.accounts.filter { it.isEmpty() }.first()
        // Lets other coroutines run before the result is returned.
        yield()
        return TbeAccessCommandResult.Ok
    }

    private suspend fun executeCheckIfUpdateAvailable(
        id: IdeId
    ): TbeAccessCommandResult {
        val info = findChannelInfo(id)
        val channelState = getToolManager().state[info?.id] ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
        // Suspends until the channel reports Idle, so a busy channel is never checked.
        val state = channelState.filterIsInstance<ChannelState.Idle>().first()
        return if (state.changeOptions.update != null) TbeAccessCommandResult.Ok
        else TbeAccessCommandResult.Failed("no update for $id")
    }

    private suspend fun executeUpdate(
        id: IdeId
    ): TbeAccessCommandResult {
        val channel = findChannelInfo(id)
        // An unknown channel and a channel with no pending update give the same failure.
        val update = channel?.state?.changeOptions?.update ?: return TbeAccessCommandResult.Failed("no update for $id")
        getToolManager().update(channel.id)
        val channelState = getToolManager().state[channel.id] ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
        // Skip states until the update has started, then wait for it to settle
        val state = channelState.dropWhile { it is ChannelState.Idle }.filter { it is ChannelState.Idle }.first()
        // Success only if the settled tool's build matches the build the update offered.
        return if (state.tool.buildNumber == update.build.build.id) TbeAccessCommandResult.Ok
        else TbeAccessCommandResult.Failed("Can't update $id.")
    }
}
