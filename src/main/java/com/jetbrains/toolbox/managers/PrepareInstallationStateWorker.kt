/*
 * Turns a request to prepare an installation into a request to install a specific build, or into a
 * failure event. `handle` looks up the requested build, rejects an unknown build or an unaccepted
 * licence agreement, and derives an update filter by comparing the build with the latest stable
 * build of the same tool. The companion's `handleToolBuild` then assembles the channel and the
 * installing tool. It uses the given installation directory or allocates a free one, and registers
 * that directory for scanning before returning the install request.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionImpl
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.jbclient.ClientBuildInfoProvider
import com.jetbrains.toolbox.jbclient.ClientInstallPathProvider
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelBackupOptions
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelHistory
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ClientToolExtension
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.tools.model.directoryName
import com.jetbrains.toolbox.tools.model.toIDEDirectories
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import com.jetbrains.toolbox.manager.getApplicationInstallPath
import kotlin.time.Clock
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Prepares the channel metadata for a tool installation and requests the installation.
 */
class PrepareInstallationStateWorker(private val availableToolsFacade: AvailableToolsFacade,
                                     private val clientBuildInfoProvider: ClientBuildInfoProvider?,
                                     private val clientInstallPathProvider: ClientInstallPathProvider?,
                                     private val settingsManager: SettingsManager,
                                     private val localToolPathManager: LocalToolPathManager,
                                     private val licenseAgreementManager: LicenseAgreementManager,
                                     private val fileSystem: FileSystem,
                                     private val os: Os,
                                     private val clock: Clock) : ChannelStateWorker<State.PrepareInstallation> {
  /**
   * The state class this worker is declared to handle, matching the generic argument of
   * `ChannelStateWorker`.
   */
  override val state = State.PrepareInstallation::class

  override suspend fun handle(state: State.PrepareInstallation): ChannelEvent? {
    // A null result covers both a missing build in the feed and a missing client build provider,
    // and both end in the same `Failed` event.
    val availableTool = getAvailableTool(state.toolId, state.versionName, state.buildNumber)
    if (availableTool == null) {
      Logger.warn("Cannot find tool description in feed " + state.toolId + " (" + state.buildNumber + ").")
      return ChannelEvent.Failed(trl("Cannot find tool description in feed."))
    }

    val agreement = availableTool.tool.licenseAgreement
    // A tool without a licence agreement skips this check; the install stops only when an
    // agreement exists and has not been accepted.
    if (agreement != null && !licenseAgreementManager.isAccepted(agreement)) {
      Logger.warn("License agreement is not accepted " + state.toolId + " (" + state.buildNumber + ").")
      return ChannelEvent.Failed(trl("Failed to install {{toolName}}: License agreement is not accepted.",
        "toolName" to availableTool.getDisplayName()))
    }

    // The latest stable build is used only as a reference for `calculateUpdateFilter`; when there
    // is none, the filter comes back null and `handleToolBuild` falls back to a default
    // `UpdateFilter`.
    val stableToolVersion = availableToolsFacade.builds.queryBuildOrNull(
      BuildPredicate.latestStable(state.toolId)
    )

    return handleToolBuild(
      availableTool,
      calculateUpdateFilter(availableTool, stableToolVersion?.version),
      state.installationDirectory,
      state.source,
      state.isUnmanaged,
      state.channelId,
      settingsManager,
      clock,
      localToolPathManager,
      fileSystem,
      clientInstallPathProvider,
      os
    )
  }

  /**
   * The client tool is resolved through `clientBuildInfoProvider` using its counterpart build
   * number. If no client build matches, it falls back to a full IDE build selected with
   * `withJbClient`. Every other tool is matched by tool id, build number and optional version
   * name.
   */
  private suspend fun getAvailableTool(toolId: ToolId, versionName: String?, toolBuild: BuildNumber) = if (toolId == WellKnownApplications.jetBrainsClient) {
    if (clientBuildInfoProvider == null) {
      Logger.warn("Client build info provider doesn't exist")
      null
    } else {
      val buildNumber = ToolCounterpart.JBClient(toolBuild)
      val clientBuild = clientBuildInfoProvider.getBuild(buildNumber)
      if (clientBuild != null) {
        clientBuild
      } else {
        Logger.debug("Client build for $toolBuild not found. Falling back to full IDE installation.")
        availableToolsFacade.builds.queryBuildOrNull(BuildPredicate.withJbClient(toolBuild, toolId))
      }
    }
  } else {
    availableToolsFacade.builds.queryBuildOrNull(
      BuildPredicate.specific(toolId, toolBuild, versionName)
    )
  }

  companion object {

    /**
     * Keeps the installed build's quality and pins its major version only when that major version
     * or quality differs from the stable build. For example, installing major 3 at the same
     * quality as a stable major 3 leaves `version` null, so the channel follows newer releases.
     * Installing major 3 while stable is major 4 pins `version` to 3.
     */
    @VisibleForTesting
    fun calculateUpdateFilter(build: ToolBuild, stableToolVersion: AvailableVersion?): UpdateFilter? =
      stableToolVersion?.let { stable ->
        val quality = build.version.quality
        val majorVersion = build.version.majorVersion
        UpdateFilter(
          applicationId = build.tool.toolId,
          quality = quality,
          version =
            majorVersion.takeIf {
              it != stable.majorVersion || quality != stable.quality
            },
        )
      }

    @VisibleForTesting
    fun allocateInstallDirectory(
      build: ToolBuild,
      clientInstallPathProvider: ClientInstallPathProvider?,
      localToolPathManager: LocalToolPathManager,
      fileSystem: FileSystem,
      settingsManager: SettingsManager,
      os: Os): Path {
      // The client tool's location comes from the provider; a missing provider or a missing path
      // raises an `IllegalStateException` via `error`.
      if (build.tool.toolId == WellKnownApplications.jetBrainsClient) {
        val basePath = clientInstallPathProvider?.installDirectoryPath
        if (basePath == null) {
          error("Cannot find a directory to install ${build.tool.name}")
        }
        // On Mac the result is nested one level deeper, for example base/<build id>/<tool
        // name>.app, while other systems stop at base/<build id>.
        return if (os == Os.Mac) {
          basePath.resolve(build.build.id.value).resolve(build.tool.name + ".app")
        } else {
          basePath.resolve(build.build.id.value)
        }
      } else {
        // Only scan entries at level 0 are exact channel directories, so entries scanned at deeper
        // levels are not treated as occupied.
        val knownChannelDirectories = localToolPathManager.pathsToScan
          .mapNotNull { it.path.takeIf { _ -> it.levels == 0 } }
          .toSet()
        // Candidates are tried with suffix indices 1 through 128. The first one that is neither a
        // registered channel directory nor present on disk is returned; if all 128 are taken, this
        // throws.
        val baseDirectory = settingsManager.settings.value.getApplicationInstallPath()
        (1..128).forEach { i ->
          val file = baseDirectory.resolve(build.directoryName(os, i))
          if (!knownChannelDirectories.contains(file) && !fileSystem.exists(file)) {
            return file
          }
        }
        error("Cannot find a directory to install ${build.tool.name}")
      }
    }

    /**
     * A caller-supplied `installationDirectory` is used as is, with no existence check; allocation
     * happens only when it is null.
     */
    internal fun handleToolBuild(build: ToolBuild,
                                 updateFilter: UpdateFilter?,
                                 installationDirectory: Path?,
                                 source: InstallSource,
                                 isUnmanaged: Boolean,
                                 channelId: ChannelId,
                                 settingsManager: SettingsManager,
                                 clock: Clock,
                                 localToolPathManager: LocalToolPathManager,
                                 fileSystem: FileSystem,
                                 clientInstallPathProvider: ClientInstallPathProvider?,
                                 os: Os): ChannelEvent.Request.Install {
      // Create a channel based on the downloaded tool metadata.
      val installationFilter = updateFilter ?: UpdateFilter()
      val pathToInstall = installationDirectory ?: allocateInstallDirectory(
        build,
        clientInstallPathProvider,
        localToolPathManager,
        fileSystem,
        settingsManager,
        os
      )
      // Auto-update for the new channel is copied from the global "update all automatically"
      // setting at the moment the channel is created.
      val settings = settingsManager.settings.value
      val channel = Channel(
        updateFilter = installationFilter,
        installationDirectory = pathToInstall,
        autoUpdate = settings.tools.updateAllAutomatically,
        backupOptions = ChannelBackupOptions(),
        history = ChannelHistory(source = source, creationDate = clock.now()),
        extensions = if (isUnmanaged) {
          // Unmanaged installs always get the enterprise extension marked unmanaged. They also get
          // an IntelliJ extension, but only when the build carries IntelliJ properties; its IDE
          // directories live under local app data in JetBrains/<channel id>. Managed installs get
          // no extensions.
          listOfNotNull(
            build.tool.intelliJProperties?.let {
              IntelliJChannelExtension(
                ideDirectories = StandardPaths.localAppData.resolve("JetBrains").resolve(
                  channelId.value
                ).toString().toIDEDirectories()
              )
            },
            EnterpriseChannelExtensionImpl(
              isUnmanaged = true
            ),
          )
        } else {
          emptyList()
        }
      )
      // Initialize a tool from the metadata; builds with an embedded client get a client extension.
      val tool = InstallingTool(
        build,
        listOfNotNull(
          build.build.embeddedClient?.let {
            // The embedded client's own command is preferred; when it has none, the build's main
            // command is used.
            ClientToolExtension(it.command ?: build.build.command)
          },
        )
      )
      // Register the installation directory for scanning and request the installation.
      localToolPathManager.addPathToScan(channel.installationDirectory, 0)
      // The install request carries the same build that was resolved above, with no change
      // options.
      return ChannelEvent.Request.Install(
        channel = channel,
        tool = tool,
        changeOptions = ChangeOptions.noChanges,
        build = build,
      )
    }
  }
}
