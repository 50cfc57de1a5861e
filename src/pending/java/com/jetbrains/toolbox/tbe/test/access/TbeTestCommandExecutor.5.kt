package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tbe.test.access.api.Ide
import com.jetbrains.toolbox.tbe.test.access.api.IdeId
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tbe.test.access.api.VersionInfo
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import com.jetbrains.toolbox.tools.provider.queryVersionsInfoOrNull
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.koin.core.component.KoinComponent
import org.tinylog.kotlin.Logger

class TbeTestCommandExecutor : KoinComponent {
    private suspend fun executeListIdeVersions(id: IdeId): TbeAccessCommandResult {
        Logger.debug("list versions: $id")
        val versions = availableToolsFacade.versions.queryVersionsInfoOrNull(ToolId(id.value))
            ?.map { version -> VersionInfo(version.name, version.quality.name, version.quality.order) }

        // Null means the tool was not found and gives Failed. An empty version list still counts
        // as a result.
        return versions?.run {
            Logger.debug("list versions: $id = $this")
            TbeAccessCommandResult.IdeVersions(this)
        } ?: run {
            Logger.warn("ide $id not found")
            TbeAccessCommandResult.Failed(id.notFound())
        }
    }

    private fun executeListInstalledIdes(): TbeAccessCommandResult {
        // Only channels in the idle state count as installed IDEs
        val ides = toolManager.model.value.mapNotNull {
            when (val channelState = it.value) {
                is ChannelState.Idle -> channelState.tool.let { tool ->
                    Ide(IdeId(tool.toolId.value), tool.toolName, null)
                }
                else -> null
            }
        }
        return TbeAccessCommandResult.InstalledIdes(ides)
    }

    private suspend fun executeInstallIde(id: IdeId, version: String?): TbeAccessCommandResult {
        Logger.debug("install: $id version $version")
        val toolId = ToolId(id.value)

        // A null version means the latest stable build. Otherwise the latest build matching the
        // given version string is used.
        val build = when (version) {
            null -> {
                availableToolsFacade.builds.queryBuildOrNull(
                    BuildPredicate.latestStable(toolId)
                )
            }
            else -> {
                availableToolsFacade.builds.queryBuildOrNull(
                    BuildPredicate.latest(toolId, version)
                )
            }
        }

        // An unknown IDE and an unknown version both give the same notFound failure.
        if (build == null) {
            Logger.warn("ide $id or build for version $version not found")
            return TbeAccessCommandResult.Failed(id.notFound())
        }
        Logger.debug("install build: $build")

        Logger.debug("Checking if tools have license agreement")
        // The tool's license agreement, if it has one, is accepted before toolManager.install is
        // called.
        build.tool.licenseAgreement?.let {
            Logger.debug("License agreement found")
            licenseAgreementManager.acceptLicenseAgreement(it)
        }

        val channelId = toolManager.install(build)

        // Suspends until the channel reaches Idle or NotInstalled, and any other state in between
        // is skipped. NotInstalled maps to false, so only Idle counts as a success. If the flow
        // ends before either state appears, first() throws instead of returning.
        val channelState = toolManager.state[channelId]
            ?: return TbeAccessCommandResult.Failed("Can't get channelState.")
        // Wait for the first settled state of the channel
        val isInstalled = channelState
            .filter { state -> state is ChannelState.Idle || state is ChannelState.NotInstalled }
            .map { state -> state !is ChannelState.NotInstalled }
            .first()

        return if (isInstalled)
            TbeAccessCommandResult.Ok
        else
            TbeAccessCommandResult.Failed("Can't install $id.")
    }

    private fun executeCheckIfJoinedTBE(): TbeAccessCommandResult {
        val state = accountManager.enterprise.authState.value
        // Only a null enterprise authState counts as success. Any other state is reported as a
        // failure, with its value.
        return when (state) {
            null -> TbeAccessCommandResult.Ok
            else -> TbeAccessCommandResult.Failed("authState=$state")
        }
    }

    private suspend fun executeRunIde(id: IdeId): TbeAccessCommandResult {
        val ideToLaunch = toolManager.findInstalledIde(id)?.key
            ?: return TbeAccessCommandResult.Failed(id.notFound())
        toolLauncher.launchTool(ideToLaunch)
        return TbeAccessCommandResult.Ok
    }

}
