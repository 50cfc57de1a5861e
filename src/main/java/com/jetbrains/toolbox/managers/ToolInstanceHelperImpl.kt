/*
 * Builds and refreshes tool records for installed products found on disk by matching each detected
 * installation against the available-tools feed. A detected instance is resolved to an available
 * tool and its version list through the product handlers and the facade, then turned into an
 * installed tool plus a channel. Later calls repeat the same lookups to update an existing
 * instance, and fall back to a local product-info update when the feed has no match. Every step
 * returns new copies of the tool, channel and extension lists instead of changing its input. The
 * first handler in list order whose supports check accepts the product info decides both creation
 * and local updates.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.dotDesktopFiles.DotDesktopFileChannelExtension
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.IntelliJToolExtension
import com.jetbrains.toolbox.intellij.getIntellijExtension
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.getCustomVmOptionsPath
import com.jetbrains.toolbox.intellij.vmoptions.getDefaultVmOptionsPath
import com.jetbrains.toolbox.intellij.vmoptions.getIDEDirectories
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.managers.product.ToolProductHandler
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.BuildMapper
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.shell.ShellLaunchersToolExtensionFactory
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.CanChangeInstallationOnDetected
import com.jetbrains.toolbox.tools.model.AdditionalInstallAction
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelHistory
import com.jetbrains.toolbox.tools.model.ClientToolExtension
import com.jetbrains.toolbox.tools.model.DetectedProductInfo
import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.LinuxToolExtension
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolExtension
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.tools.model.VersionWithBuilds
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.getStableVersion
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull
import com.jetbrains.toolbox.tools.provider.queryVersionsOrNull

import kotlin.time.Clock

import okio.FileSystem

import org.tinylog.kotlin.Logger

/**
 * Keeps no mutable state besides the two regexes. The clock stamps channel history, os limits
 * custom-name deduction to Mac, and the order of handlers decides which handler wins when several
 * support the same product info.
 */
internal class ToolInstanceHelperImpl(
    private val clock: Clock,
    private val os: Os,
    private val vmOptionsManager: VmOptionsManager,
    private val shellLaunchersExtensionFactory: ShellLaunchersToolExtensionFactory,
    private val fileSystem: FileSystem,
    private val buildMapper: BuildMapper,
    private val applicationInfoService: ApplicationInfoService,
    private val handlers: List<ToolProductHandler>,
    private val availableToolsFacade: AvailableToolsFacade
) : ToolInstanceHelper {

    /**
     * Used with matches, so the whole suffix must fit: a dotted number optionally followed by
     * space-separated release tags, each with an optional number. For example "2024.2 EAP 3" fits,
     * but "Beta" alone does not because a leading number is required.
     */
    private val versionSuffixRegex = Regex("\\d+(\\.\\d+)*( (EAP|RC|Patch|Preview|Canary|Beta)( \\d+)?)*")
    /**
     * Used with containsMatchIn, so any "digits.digits" anywhere in the suffix counts. For example
     * "252.20704.150 (SNAPSHOT)" is treated as a version even though it does not fit
     * versionSuffixRegex.
     */
    private val versionNumberPattern = Regex("\\d+\\.\\d+")

    /**
     * Returns null when no handler yields an available tool or the versions query gives null. The
     * installed tool is built before the channel because createChannel reads its toolId and
     * default VM options path.
     */
    override suspend fun createToolInstanceFromDetected(detectedToolInstance: DetectedToolInstance): ToolInstance? {      
        val availableTool = findTool(detectedToolInstance)

        if (availableTool == null) {
            Logger.warn("No matching available tool found for '${detectedToolInstance.installationDirectory}'")
            return null
        }

        // The return inside run leaves createToolInstanceFromDetected itself, not just the lambda.
        val availableVersions = loadAvailableVersions(availableTool.toolId) ?: run {
            Logger.warn("No available versions found for '${availableTool.toolId}'")
            return null
        }

        val installedTool = createInstalledTool(availableTool, availableVersions, detectedToolInstance)
        val channel = createChannel(detectedToolInstance, availableTool, availableVersions, installedTool)

        return ToolInstance(channel = channel, tool = installedTool)
    }

    /**
     * A null result means there is no feed data for the tool, and callers stop there. An empty
     * list is passed on unchanged.
     */
    private suspend fun loadAvailableVersions(toolId: ToolId): List<VersionWithBuilds>? =
        availableToolsFacade.versions.queryVersionsOrNull(toolId)

    /**
     * Picks the feed version through findVersion and takes the first build, across all versions in
     * feed order, whose id equals the detected build number. Either one may be null when the feed
     * does not list that build, and the public overload accepts both nulls.
     */
    private suspend fun createInstalledTool(
        availableTool: AvailableTool,
        versions: List<VersionWithBuilds>,
        detectedToolInstance: DetectedToolInstance
    ): InstalledTool = createInstalledTool(
        detectedToolInstance,
        availableTool,
        findVersion(versions, detectedToolInstance.productInfo),
        versions.flatMap { version -> version.builds.filter { it.id == detectedToolInstance.productInfo.buildNumber } }
            .firstOrNull()
    )

    /**
     * The base record comes from the first supporting handler; error throws IllegalStateException
     * when no handler supports the product info. Ordinal build number and revision info are then
     * overwritten, and up to three extensions are appended: shell launchers, a client extension
     * only when the build has an embedded client, and a Linux extension only when a startup WM
     * class is known.
     */
    override suspend fun createInstalledTool(
        detectedToolInstance: DetectedToolInstance,
        availableTool: AvailableTool,
        version: AvailableVersion?,
        build: AvailableBuild?
    ): InstalledTool {
        val handler = handlers.firstOrNull { it.supports(detectedToolInstance.productInfo) }
            ?: error("No ToolProductHandler for product info: ${detectedToolInstance.productInfo}")

        val installedTool = handler.createInstalledTool(detectedToolInstance, availableTool, version, build)
            .copy(ordinalBuildNumber = buildMapper.getOrdinalBuildNumber(availableTool.toolId, detectedToolInstance.productInfo.buildNumber),
                revisionInfo = build?.revisionInfo)
        // Collects optional extensions as nullable entries. Nulls are dropped further down, so the
        // order of the add calls is the order in which extensions are appended.
        val extensions = ArrayList<ToolExtension?>()
        extensions.add(shellLaunchersExtensionFactory.createFrom(availableTool))

        extensions.add(build?.embeddedClient?.let {
            // An embedded client without its own command falls back to the handler's default
            // launch command.
            ClientToolExtension(it.command ?: installedTool.launchCommandDefault)
        })

        // The value from the detected product info wins, and the build's startupWmClass is used
        // only when no launch entry supplies one.
        val startupWmClass =
            getStartupWmClass(detectedToolInstance.productInfo) ?: build?.startupWmClass

        if (startupWmClass != null) {
            extensions.add(LinuxToolExtension(startupWmClass))
        } else {
            extensions.add(null)
        }

        val extraExtensions = extensions.filterNotNull()
        // Copies only when something was added; otherwise the handler's tool is returned
        // unchanged.
        if (extraExtensions.isNotEmpty()) return installedTool.copy(extensions = installedTool.extensions + extraExtensions)

        return installedTool
    }

    /**
     * Off Mac this always returns null. On Mac the bundle name counts as a custom name unless it
     * equals the tool name or is the tool name followed by a version-like suffix. With tool
     * "CLion": "CLion" gives null, "CLion 2024.2 EAP" gives null, "CLion Work" gives "CLion Work",
     * and "My CLion" is returned because it lacks the prefix.
     */
    private fun deduceCustomName(appName: String, availableToolName: String): String? {
        if (os != Os.Mac) return null
        if (availableToolName == appName) return null
        // If appName starts with "toolName " and the remainder is a version-like string,
        // it's a standard name pattern (e.g., "CLion 252.20704.150 (SNAPSHOT)"), not a custom name
        if (appName.startsWith("$availableToolName ")) {
            val suffix = appName.removePrefix("$availableToolName ")
            // Either check alone is enough to reject the suffix. "CLion Beta" passes neither
            // check, since "Beta" has no leading number and no "digits.digits", so it is kept as a
            // custom name.
            if (suffix.matches(versionSuffixRegex) || versionNumberPattern.containsMatchIn(suffix)) return null
        }

        return appName
    }

    private suspend fun createChannel(
        detectedToolInstance: DetectedToolInstance,
        availableTool: AvailableTool,
        versions: List<VersionWithBuilds>,
        installedTool: InstalledTool,
    ): Channel {
        // The matched version's quality seeds the update filter. When no version matches, the
        // default UpdateFilter is used.
        val feedVersion = findVersion(versions, detectedToolInstance.productInfo)
        // The directory name with a trailing ".app" removed. On other systems deduceCustomName
        // ignores it.
        val appName = detectedToolInstance.installationDirectory.name.removeSuffix(".app")
        val customName = deduceCustomName(appName, availableTool.name)
        // A detected desktop file is recorded as a channel extension marked as managed by this
        // code; without one the list is empty.
        val extensions = listOfNotNull(detectedToolInstance.desktopFile?.let {
            DotDesktopFileChannelExtension(
                dotDesktopFileName = it,
                managedByUs = true
            )
        })

        val updateFilter = if (feedVersion != null) {
            UpdateFilter(quality = feedVersion.quality)
        } else {
            UpdateFilter()
        }

        // qualityFilterDetected = true is what later lets updateChannel raise the filter. Whether
        // the channel supports update and uninstall depends only on the
        // CanChangeInstallationOnDetected tag of the tool id.
        return Channel(
            customName = customName,
            updateFilter = updateFilter,
            installationDirectory = detectedToolInstance.installationDirectory,
            qualityFilterDetected = true,
            history = ChannelHistory(
                source = InstallSource.Detected,
                lastUsed = clock.now()
            ),
            supportsUpdateAndUninstall = applicationInfoService.hasTag(installedTool.toolId, CanChangeInstallationOnDetected),
            extensions = extensions
        ).updateIntelliJExtension(installedTool, availableTool)
    }

    /**
     * When the tool has no IntelliJ properties, all IntelliJ channel extensions are removed. When
     * one already exists, the channel is returned as is, so its xmx and directories are not
     * recomputed. Otherwise one extension is appended, read from the custom VM options file if it
     * exists and from the tool's default VM options path if not.
     */
    suspend fun Channel.updateIntelliJExtension(installedTool: InstalledTool, availableTool: AvailableTool): Channel {
        if (availableTool.intelliJProperties == null) {
            return copy(extensions = extensions.filter { it !is IntelliJChannelExtension })
        }

        if (extensions.any { it is IntelliJChannelExtension }) return this
        // This single existence check decides both which path is read and the
        // defaultVmOptionsLocation flag. A custom file therefore gives defaultVmOptionsLocation =
        // false.
        val hasCustomVmOptions = fileSystem.exists(getCustomVmOptionsPath())

        // if custom VMOPTIONS exists then we create IntelliJChannelExtension with that file
        val vmOptionsProvider = when {
            hasCustomVmOptions -> getCustomVmOptionsPath()
            else -> installedTool.getDefaultVmOptionsPath()
        }?.let {
            // When the chosen path is null no provider is created. The new extension then gets a
            // null xmx and a default IDEDirectories().
            vmOptionsManager.createProvider(it)
        }

        return copy(
            extensions = extensions.plus(
                IntelliJChannelExtension(
                    defaultVmOptionsLocation = !hasCustomVmOptions,
                    xmx = vmOptionsProvider?.xmx?.value,
                    ideDirectories = vmOptionsProvider?.getIDEDirectories() ?: IDEDirectories()
                )
            )
        )
    }

    /**
     * Runs three steps in order: possibly raise the update filter, possibly recompute the custom
     * name, then make sure the IntelliJ channel extension matches the tool.
     */
    private suspend fun updateChannel(
        channel: Channel,
        detectedToolInstance: DetectedToolInstance?,
        availableTool: AvailableTool,
        availableVersions: List<VersionWithBuilds>,
        installedTool: InstalledTool,
    ): Channel {
        val channelWithUpdatedFilter =
            if (detectedToolInstance != null && channel.qualityFilterDetected) {
                val feedVersion = findVersion(availableVersions, detectedToolInstance.productInfo)
                // The filter can only move up. It is replaced when the matched version's quality
                // order is strictly greater than the current one: current 1 with feed 2 is
                // replaced, while feed 1 or 0 is kept. Channels whose filter was not set by
                // detection are never touched here.
                if (feedVersion != null && feedVersion.quality.order > channel.updateFilter.quality.order) {
                    channel.copy(updateFilter = UpdateFilter(quality = feedVersion.quality))
                } else {
                    channel
                }
            } else {
                channel
            }

        val channelWithUpdatedName =
            if (detectedToolInstance != null && channelWithUpdatedFilter.customName != null) {
                val appName =
                    detectedToolInstance.installationDirectory.name.removeSuffix(".app")
                val newCustomName = deduceCustomName(appName, availableTool.name)
                // Repeats the null check from the condition so the copied channel's name can be
                // used as non-null.
                val currentCustomName = checkNotNull(channelWithUpdatedFilter.customName)
                if (currentCustomName.startsWith(availableTool.name)) {
                    channelWithUpdatedFilter.copy(customName = newCustomName)
                } else {
                    channelWithUpdatedFilter
                }
            } else {
                channelWithUpdatedFilter
            }

        return channelWithUpdatedName.updateIntelliJExtension(installedTool, availableTool)
    }

    /**
     * Applies a chosen feed build to the tool. When a detected instance is given, the local
     * product-info update runs first; otherwise only the launch command is taken from the build.
     * Feed fields then overwrite the result, and propertiesDetected becomes false. An existing
     * majorVersionReleaseDate and a non-null existing icon are kept.
     */
    override suspend fun updateToolFromToolBuildAndDetected(
        tool: InstalledTool,
        toolBuild: ToolBuild,
        detectedToolInstance: DetectedToolInstance?
    ): InstalledTool {
        val version = toolBuild.version
        val build = toolBuild.build

        // Without a detected instance, launchCommandDefault comes straight from the build's
        // command.
        val updatedTool = detectedToolInstance?.let { updateToolFromProductInfo(tool, it) } ?:
            tool.copy(launchCommandDefault = build.command)

        return updatedTool.copy(
            toolId = toolBuild.tool.toolId,
            toolName = toolBuild.tool.name,
            icon = version.icon ?: updatedTool.icon,
            versionName = version.name,
            majorVersion = version.majorVersion,
            majorVersionReleaseDate = updatedTool.majorVersionReleaseDate ?: version.licensing?.releaseDate,
            buildNumber = build.id,
            ordinalBuildNumber = buildMapper.getOrdinalBuildNumber(toolBuild.tool.toolId, build.id),
            revisionInfo = build.revisionInfo,
            supportsRemoteDevelopment = build.supportsRemoteDevelopment,
            propertiesDetected = false,
            fileAssociationsSupport = build.fileAssociationsSupport,
            postInstall = build.postInstall,
            preUninstall = build.preUninstall,
            extensions = if (updatedTool.extensions.any { it is ClientToolExtension }) {
                if (updatedTool.extensions.none { it is ClientToolExtension }) {
                    updatedTool.extensions + listOfNotNull(
                        ClientToolExtension(
                            build.embeddedClient?.let {
                                it.command ?: updatedTool.launchCommandDefault
                            }
                        )
                    )
                } else {
                    // An existing client extension is replaced in its position, and the other
                    // extensions keep their order. Its command is recomputed from the new build
                    // and is null when the build has no embedded client.
                    updatedTool.extensions.map {
                        when (it) {
                            is ClientToolExtension -> ClientToolExtension(
                                build.embeddedClient?.let {
                                    it.command ?: updatedTool.launchCommandDefault
                                }
                            )
                            else -> it
                        }
                    }
                }
            } else {
                // When no client extension exists yet, one is still appended. Its command is null
                // if the build has no embedded client.
                updatedTool.extensions + ClientToolExtension(
                    build.embeddedClient?.let {
                        it.command ?: updatedTool.launchCommandDefault
                    }
                )
            }
        )
    }

    /**
     * With a detected instance, the tool is found through the handlers; otherwise it is looked up
     * by the stored toolId. When the tool or its versions cannot be found, only the tool is
     * updated locally and the channel is returned unchanged.
     */
    override suspend fun updateToolInstanceFromDetectedAndAvailable(toolInstance: ToolInstance, detectedToolInstance: DetectedToolInstance?): ToolInstance {
        val availableTool = if (detectedToolInstance != null) {
            findTool(detectedToolInstance)
        } else {
            findTool(toolInstance.tool.toolId)
        }

        // A null available tool skips the versions query, so availableVersions is null too.
        val availableVersions = availableTool?.let { loadAvailableVersions(it.toolId) }
        val tool = updateInstalledTool(toolInstance.tool, detectedToolInstance, availableTool, availableVersions)

        if (availableTool == null || availableVersions == null) {
            return toolInstance.copy(tool = tool)
        }

        val channel = updateChannel(toolInstance.channel, detectedToolInstance, availableTool, availableVersions, tool)

        return toolInstance.copy(channel = channel, tool = tool)
    }

    /**
     * Works in this order: local product-info update; stop if there is no feed data; rebuild from
     * scratch when the detected build differs from the stored one; resolve the icon; return early
     * for non-detected tools whose remote-development flag is known; fill feed-only fields for
     * other non-detected tools; otherwise do a full merge of version name, major version and the
     * IntelliJ, client and Linux extensions.
     */
    private suspend fun updateInstalledTool(
        installedTool: InstalledTool,
        detectedToolInstance: DetectedToolInstance?,
        availableTool: AvailableTool?,
        availableVersions: List<VersionWithBuilds>?,
    ): InstalledTool {
        // Kept in its own value because the client extension commands further down read its launch
        // command after tool has been reassigned.
        val minimalToolUpdate = detectedToolInstance?.let { updateToolFromProductInfo(installedTool, it) } ?: installedTool
        var tool = minimalToolUpdate

        if (availableTool == null || availableVersions == null) {
            // can't update from feed, just repair what's missing locally
            return tool
        }

        // now it's safe to update from the feed
        val hasProperCommand =
            detectedToolInstance == null || detectedToolInstance.productInfo.buildNumber == installedTool.buildNumber

        // A false value means a detected instance exists and its build number differs from the
        // stored one. The whole record is then recreated from the feed and local fields are
        // discarded. For example, stored 241.1 with detected 242.5 gives a rebuilt tool.
        if (!hasProperCommand) {
            return createInstalledTool(availableTool, availableVersions, detectedToolInstance)
        }

        // With a detected instance, matching uses the product info, including its versionPrefix
        // fallback. Without one, only the stored build number and version name are used.
        val feedVersion = if (detectedToolInstance != null) {
            findVersion(availableVersions, detectedToolInstance.productInfo)
        } else {
            findVersion(availableVersions, tool)
        }

        val stableVersion = availableVersions.getStableVersion()

        // The existing icon wins, then the matched version's icon, then the stable version's icon.
        val icon = tool.icon ?: feedVersion?.icon ?: stableVersion.version.icon

        // Tools whose properties came from the feed and already have a known remote-development
        // flag get only the icon filled in.
        if (!installedTool.propertiesDetected && installedTool.supportsRemoteDevelopment != null) {
            // it already has everything we need except maybe the icon
            return tool.copy(icon = icon)
        }

        // The detected build number takes precedence over the stored one. The first matching build
        // across versions, in feed order, is used.
        val build = availableVersions.flatMap { version ->
            version.builds.filter { build ->
                build.id == (detectedToolInstance?.productInfo?.buildNumber ?: installedTool.buildNumber)
            }
        }.firstOrNull()

        // Non-detected tools whose remote-development flag is still unknown get that flag from the
        // build. An existing release date is kept, while a feed sales code replaces the stored
        // one.
        if (!installedTool.propertiesDetected) {
            return tool.copy(
                supportsRemoteDevelopment = build?.supportsRemoteDevelopment,
                icon = icon,
                majorVersionReleaseDate = installedTool.majorVersionReleaseDate ?: feedVersion?.licensing?.releaseDate,
                salesCode = feedVersion?.licensing?.salesCode ?: tool.salesCode,
            )
        }

        // The feed's name is adopted only when the stored name also appears in the feed or equals
        // the detected version. For example, stored "2024.2" with matched "2024.2.1" becomes
        // "2024.2.1" if "2024.2" is listed; a stored name not found in either place is kept.
        val versionName = if (feedVersion != null && feedVersion.name != installedTool.versionName) {
            val targetVersionName = installedTool.versionName
            val versionNameInDetectedToolInstance = detectedToolInstance?.productInfo?.version
            if (availableVersions.any { it.version.name == targetVersionName } || targetVersionName == versionNameInDetectedToolInstance) {
                // the known version name is in the feed or matches the detected one: take the feed's name
                feedVersion.name
            } else {
                // keep the locally known version name
                installedTool.versionName
            }
        } else {
            installedTool.versionName
        }

        // The stored major version survives only when it is set and the version name did not
        // change; otherwise the matched version's major version is used.
        val majorVersion =  if (feedVersion != null) {
            if (installedTool.majorVersion != null && versionName == installedTool.versionName) {
                // if we have majorVersion detected for that version then there's no need to update it!
                installedTool.majorVersion
            } else {
                feedVersion.majorVersion
            }
        } else {
            installedTool.majorVersion
        }

        val feedDefaultConfigDirectories = build?.intelliJProperties?.defaultConfigDirectories
        val intellijExtension = tool.getIntellijExtension()
        val toolDefaultConfigDirectories = intellijExtension?.defaultConfigDirectories
        val productCode = availableTool.intelliJProperties?.productCode

        // Default config directories from the feed are used only when the tool has none. An
        // existing IntelliJ extension keeps its own product code and falls back to the feed's.
        val updatedIntellijExtension = if (feedDefaultConfigDirectories != null && toolDefaultConfigDirectories == null) {
            // only the feed provides default config directories
            val intellijExtension = tool.getIntellijExtension()
            if (intellijExtension == null) {
                IntelliJToolExtension(
                    defaultConfigDirectories = feedDefaultConfigDirectories,
                    productCode = productCode
                    )
            } else {
                intellijExtension.copy(
                    defaultConfigDirectories = feedDefaultConfigDirectories,
                    productCode = tool.getIntellijExtension()?.productCode ?: productCode
                )
            }
        } else {
            intellijExtension
        }

        // These fields are overwritten from the build even when no build matched. In that case
        // remote development and file associations become null, and both install actions reset to
        // a default AdditionalInstallAction().
        tool = tool.copy(
            toolId = availableTool.toolId,
            versionName = versionName,
            majorVersion = majorVersion,
            salesCode = feedVersion?.licensing?.salesCode ?: tool.salesCode,
            supportsRemoteDevelopment = build?.supportsRemoteDevelopment,
            fileAssociationsSupport = build?.fileAssociationsSupport,
            postInstall = build?.postInstall ?: AdditionalInstallAction(),
            preUninstall = build?.preUninstall ?: AdditionalInstallAction(),
            icon = icon,
        )

        // An IntelliJ extension already on the tool is replaced in its position; when there is
        // none, the updated one is appended.
        if (updatedIntellijExtension != null) {
            tool = if (tool.extensions.any { it is IntelliJToolExtension }) {
                if (tool.extensions.none { it is IntelliJToolExtension }) {
                    tool.copy(
                        extensions = tool.extensions + listOfNotNull(
                            updatedIntellijExtension
                        )
                    )
                } else {
                    tool.copy(
                        extensions = tool.extensions.map {
                            when (it) {
                                is IntelliJToolExtension -> updatedIntellijExtension
                                else -> it
                            }
                        }
                    )
                }
            } else {
                tool.copy(extensions = tool.extensions.plus(updatedIntellijExtension))
            }
        }

        // Follows the same client-extension rule as updateToolFromToolBuildAndDetected: replace in
        // place or append. The fallback command comes from the locally updated tool, and the
        // command is null when no embedded client exists.
        tool = if (tool.extensions.any { it is ClientToolExtension }) {
            if (tool.extensions.none { it is ClientToolExtension }) {
                tool.copy(
                    extensions = tool.extensions + listOfNotNull(
                        ClientToolExtension(
                            build?.embeddedClient?.let {
                                it.command ?: minimalToolUpdate.launchCommandDefault
                            }
                        )
                    )
                )
            } else {
                tool.copy(
                    extensions = tool.extensions.map {
                        when (it) {
                            is ClientToolExtension -> ClientToolExtension(
                                build?.embeddedClient?.let {
                                    it.command ?: minimalToolUpdate.launchCommandDefault
                                }
                            )
                            else -> it
                        }
                    }
                )
            }
        } else {
            tool.copy(
                extensions = tool.extensions + ClientToolExtension(
                    build?.embeddedClient?.let {
                        it.command ?: minimalToolUpdate.launchCommandDefault
                    }
                )
            )
        }

        // A Linux extension is added only when none exists and the matched build has a startup WM
        // class. An existing extension, which may carry the value set by
        // updateToolFromProductInfo, stays as it is.
        if (tool.extensions.none { it is LinuxToolExtension }) {
            val startupWmClass = build?.startupWmClass
            val linuxToolExtension = if (build != null && startupWmClass != null) LinuxToolExtension(startupWmClass) else null
            tool = tool.copy(extensions = tool.extensions + listOfNotNull(linuxToolExtension))
        } else {
            tool = tool.copy(
                extensions = tool.extensions.map {
                    when (it) {
                        is LinuxToolExtension -> it
                        else -> it
                    }
                }
            )
        }

        return tool
    }

    /**
     * The detected-product overload also passes versionPrefix, which enables the last fallback
     * step.
     */
    private fun findVersion(
        versions: List<VersionWithBuilds>,
        productInfo: DetectedProductInfo
    ): AvailableVersion? = findVersion(
        versions = versions,
        buildNumber = productInfo.buildNumber,
        versionName = productInfo.version,
        versionPrefix = productInfo.versionPrefix,
    )

    /**
     * The installed-tool overload passes no prefix, so only the first three steps can match.
     */
    private fun findVersion(
        versions: List<VersionWithBuilds>,
        installedTool: InstalledTool
    ): AvailableVersion? = findVersion(
        versions = versions,
        buildNumber = installedTool.buildNumber,
        versionName = installedTool.versionName,
        versionPrefix = null
    )

    /**
     * Tries four steps and returns the first hit. Step one looks for a version that contains the
     * build and has the exact name. Step two takes any version containing the build. Step three
     * looks for the exact name among all versions. Step four takes the first version whose name
     * starts with the prefix. Both lists are sorted by ascending quality order, so the lowest
     * order wins, and the stable sort keeps feed order among equal orders. The result is null when
     * all four steps fail.
     */
    private fun findVersion(
        versions: List<VersionWithBuilds>,
        buildNumber: BuildNumber?,
        versionName: String?,
        versionPrefix: String?
    ): AvailableVersion? {
        val toolVersions = versions.map { it.version }.sortedBy { it.quality.order }
        val toolVersionsWithCorrectBuild = versions.filter {
            it.builds.any { build -> build.id == buildNumber }
        }.map { it.version }.sortedBy { it.quality.order }
        return toolVersionsWithCorrectBuild.firstOrNull { it.name == versionName } // Prefer exact match
            ?: toolVersionsWithCorrectBuild.firstOrNull() // Prefer same build
            ?: toolVersions.firstOrNull { it.name == versionName } // Prefer exact match
            ?: versionPrefix?.let {
                toolVersions.firstOrNull { version ->
                    version.name.startsWith(
                        it
                    )
                }
            } // Prefer same base version
    }

    /**
     * Looks up the available tool by the stored tool id alone, without going through any handler.
     */
    private suspend fun findTool(toolId: ToolId): AvailableTool? =
        availableToolsFacade.tools.queryToolInfoOrNull(ToolPredicate.ByToolId(toolId))

    /**
     * Throws when no handler supports the product info. After the handler's product-specific
     * update, the startup WM class from the launch entries is applied. An existing Linux extension
     * is changed only when the product info supplies a value; otherwise a new one is appended only
     * when a value exists.
     */
    private suspend fun updateToolFromProductInfo(
        installedTool: InstalledTool,
        detectedToolInstance: DetectedToolInstance
    ): InstalledTool {
        val handler = handlers.firstOrNull { it.supports(detectedToolInstance.productInfo) }
            ?: error("No ToolProductHandler for product info: ${detectedToolInstance.productInfo}")

        val installedTool = handler.updateToolFromProductInfo(installedTool, detectedToolInstance)

        return if (installedTool.extensions.any { it is LinuxToolExtension }) {
            installedTool.copy(
                extensions = installedTool.extensions.map {
                    when (it) {
                        is LinuxToolExtension -> {
                            val startupWmClass = getStartupWmClass(detectedToolInstance.productInfo)
                            if (startupWmClass == null) it else it.copy(startupWmClass = startupWmClass)
                        }
                        else -> it
                    }
                }
            )

        } else {
            val startupWmClass = getStartupWmClass(detectedToolInstance.productInfo)

            val linuxToolExtension =
                if (startupWmClass == null) null else LinuxToolExtension(startupWmClass)

            installedTool.copy(extensions = installedTool.extensions + listOfNotNull(linuxToolExtension))
        }
    }

    /**
     * When no handler supports the product info, this returns null instead of throwing, so
     * createToolInstanceFromDetected logs a warning and returns null.
     */
    private suspend fun findTool(detectedToolInstance: DetectedToolInstance): AvailableTool? {
        val handler = handlers.firstOrNull { it.supports(detectedToolInstance.productInfo) } ?: return null

        return handler.findTool(detectedToolInstance)
    }


    /**
     * Returns the first non-null startupWmClass among the launch entries in their order, and null
     * when the list is empty or every entry has none.
     */
    private fun getStartupWmClass(productInfo: DetectedProductInfo): String? = productInfo.launch
        .map { it.startupWmClass }.firstOrNull { it != null }

}
