/*
 * Exposes an IntelliJ split-mode toggle stored as a "splitMode" entry in a channel's launch
 * arguments. getSplitModeState returns null when the toggle is unavailable for the tool. Otherwise
 * it reports whether the entry is present. setSplitModeState works without checking availability.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildsInfoOrNull
import kotlinx.coroutines.CoroutineScope

internal class IntelliJSplitModeHelperImpl(
    private val accountManager: AccountManager,
    private val availableTools: AvailableToolsFacade,
    coroutineScope: CoroutineScope,
) : IntelliJSplitModeHelper {
    private val splitMode = "splitMode"

    override suspend fun getSplitModeState(channel: Channel, tool: EphemeralTool): Boolean? {
        if (!isSplitModeAvailable(tool)) return null
        return splitMode in channel.launchArguments
    }

    override fun setSplitModeState(channel: Channel, state: Boolean): Channel {
        return if (state) {
            // Removing every occurrence before appending leaves exactly one entry, e.g. ["a",
            // "splitMode", "splitMode"] becomes ["a", "splitMode"].
            channel.copy(launchArguments = getWithoutSplitMode(channel.launchArguments) + splitMode)
        }else {
            channel.copy(launchArguments = getWithoutSplitMode(channel.launchArguments))
        }
    }

    /**
     * All four checks must pass. The remote builds query runs last, and only after the cheaper
     * account, extension and build-number checks succeed.
     */
    private suspend fun isSplitModeAvailable(tool: EphemeralTool): Boolean {
        return accountManager.jba.activeAccount.value?.isInternal == true
                && tool.intellijExtension != null
                && tool.buildNumber > BuildNumber("233")
                && tool.supportsRemoteDev()
    }

    /**
     * Looks across every build of this tool id; a null query result counts as no
     * remote-development support.
     */
    private suspend fun EphemeralTool.supportsRemoteDev(): Boolean {
        return availableTools.builds
            .queryBuildsInfoOrNull(BuildPredicate.all(toolId))
            ?.any { it.supportsRemoteDevelopment == true }
            ?: false
    }

    private fun getWithoutSplitMode(launchArguments: List<String>) = launchArguments.filterNot { it == splitMode }
}
