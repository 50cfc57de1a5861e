/*
 * Prepares the installation of a tool build that arrives directly in the state instead of from a
 * feed. It first rejects a build whose tool has a license agreement that has not been accepted.
 * Otherwise it computes an update filter and hands all remaining work to
 * PrepareInstallationStateWorker.handleToolBuild, passing in its own collaborators. The result is
 * whatever event that shared routine returns, and the source is marked as InstalledByUser.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.jbclient.ClientInstallPathProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import kotlin.reflect.KClass
import kotlin.time.Clock
import okio.FileSystem
import org.tinylog.kotlin.Logger

class PrepareInstallationWithoutFeedStateWorker(
    private val clientInstallPathProvider: ClientInstallPathProvider?,
    private val settingsManager: SettingsManager,
    private val localToolPathManager: LocalToolPathManager,
    private val licenseAgreementManager: LicenseAgreementManager,
    private val fileSystem: FileSystem,
    private val os: Os,
    private val clock: Clock
) : ChannelStateWorker<State.PrepareInstallationWithoutFeed> {
    override val state: KClass<State.PrepareInstallationWithoutFeed>
        get() = State.PrepareInstallationWithoutFeed::class

    override suspend fun handle(state: State.PrepareInstallationWithoutFeed): ChannelEvent {
        val toolBuild = state.toolBuild

        // A tool with no license agreement skips this check. One that has an agreement must be
        // accepted first, or the install fails before any filter is computed or any work is
        // delegated.
        toolBuild.tool.licenseAgreement?.let {
            if (!licenseAgreementManager.isAccepted(it)) {
                Logger.warn("License agreement is not accepted ${state.tool.toolId} (${toolBuild.build.id}).")
                return ChannelEvent.Failed(trl("Failed to install {{toolName}}: License agreement is not accepted.",
                    "toolName" to toolBuild.getDisplayName()))
            }
        }

        // The filter is computed from the build together with the build's own version.
        val updateFilter = PrepareInstallationStateWorker.calculateUpdateFilter(toolBuild, toolBuild.version)

        // This is the shared installation path, called with a null third argument, the
        // user-initiated install source, and the state's unmanaged flag and channel id.
        return PrepareInstallationStateWorker.handleToolBuild(
            toolBuild,
            updateFilter,
            null,
            InstallSource.InstalledByUser,
            state.isUnmanaged,
            state.channelId,
            settingsManager, clock,
            localToolPathManager,
            fileSystem,
            clientInstallPathProvider,
            os
        )
    }
}
