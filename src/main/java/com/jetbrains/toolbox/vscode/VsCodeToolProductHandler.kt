/*
 * Turns a detected VS Code-like editor into an InstalledTool and refreshes it on later scans.
 * supports filters on the product info type and on a registered provider. findTool looks up the
 * feed entry by the detected product id. createInstalledTool merges that entry with what was found
 * on disk, and updateToolFromProductInfo rewrites only the disk-derived fields of an existing
 * tool.
 */
package com.jetbrains.toolbox.vscode

import com.jetbrains.toolbox.managers.product.ToolProductHandler
import com.jetbrains.toolbox.tools.model.AdditionalInstallAction
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.DetectedProductInfo
import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull
import com.jetbrains.toolbox.vscode.paths.InstallationInfoProvider
import okio.FileSystem

/**
 * Makes installed tools of the VS Code-like editors found on disk.
 */
class VsCodeToolProductHandler(
    private val fileSystem: FileSystem,
    private val availableToolsFacade: AvailableToolsFacade,
    private val installationInfoProviders: List<InstallationInfoProvider>,
) : ToolProductHandler {
    /**
     * Returns false for a VsCodeProductInfo whose product has no InstallationInfoProvider
     * registered.
     */
    override fun supports(productInfo: DetectedProductInfo): Boolean =
        productInfo is VsCodeProductInfo && installationInfoProviders.any { it.toolId == productInfo.product }

    override suspend fun createInstalledTool(
        detectedToolInstance: DetectedToolInstance,
        availableTool: AvailableTool,
        version: AvailableVersion?,
        build: AvailableBuild?,
    ): InstalledTool {
        // The cast throws for any other product info, and supports accepts only this type.
        val productInfo = detectedToolInstance.productInfo as VsCodeProductInfo
        // The icon comes from the detected instance first, then the product info, then the feed
        // version. The build number and launch command always come from disk, and the command-line
        // path is kept only if that file exists.
        return InstalledTool(
            toolId = availableTool.toolId,
            toolName = availableTool.name,
            icon = detectedToolInstance.icon ?: productInfo.icon ?: version?.icon,
            versionName = version?.name ?: productInfo.version,
            majorVersion = version?.majorVersion,
            buildNumber = productInfo.buildNumber,
            ordinalBuildNumber = null,
            buildDateTime = build?.buildDateTime,
            launchCommandDefault = productInfo.installedLaunchCommand,
            cliCommandDefault = productInfo.installedCliCommand?.takeIf { fileSystem.exists(it) },
            supportsRemoteDevelopment = false,
            javaPath = null,
            propertiesDetected = true,
            fileAssociationsSupport = build?.fileAssociationsSupport,
            postInstall = build?.postInstall ?: AdditionalInstallAction(),
            preUninstall = build?.preUninstall ?: AdditionalInstallAction(),
        )
    }

    /**
     * Unlike creation, a command-line path missing on disk keeps the previous path instead of
     * clearing it. The icon falls back to the tool's current icon.
     */
    override suspend fun updateToolFromProductInfo(installedTool: InstalledTool, detectedToolInstance: DetectedToolInstance): InstalledTool {
        val productInfo = detectedToolInstance.productInfo as VsCodeProductInfo
        return installedTool.copy(
            icon = detectedToolInstance.icon ?: productInfo.icon ?: installedTool.icon,
            buildNumber = productInfo.buildNumber,
            launchCommandDefault = productInfo.installedLaunchCommand,
            cliCommandDefault = productInfo.installedCliCommand?.takeIf { fileSystem.exists(it) } ?: installedTool.cliCommandDefault,
        )
    }

    override suspend fun findTool(detectedToolInstance: DetectedToolInstance): AvailableTool? {
        // This is a safe cast, so other product types give null rather than an exception.
        val productInfo = detectedToolInstance.productInfo as? VsCodeProductInfo ?: return null
        return availableToolsFacade.tools.queryToolInfoOrNull(ToolPredicate.ByToolId(setOf(productInfo.product)))
    }
}
