/*
 * Handles IntelliJ-based products found on disk. It matches a detected install to a catalog tool,
 * builds an InstalledTool from the detected product info plus catalog data, and later refreshes
 * that record from newly read product info. The other methods cast the product info to
 * IntelliJProductInfo without checking, so callers must gate them with supports. Launcher and Java
 * paths are resolved against the OS-specific product-info directory. Release dates are parsed with
 * a shared compact date format.
 */
package com.jetbrains.toolbox.managers.product

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.intellij.IntelliJDefaultDirectoryProvider
import com.jetbrains.toolbox.intellij.IntelliJToolExtension
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.model.AdditionalInstallAction
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.DetectedProductInfo
import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.IntelliJProductInfo
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildsInfoOrNull
import com.jetbrains.toolbox.tools.provider.queryToolsInfoOrNull

import kotlinx.datetime.LocalDate

import okio.Path.Companion.toPath

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
internal class IntelliJToolProductHandler(
    os: Os,
    private val intelliJDefaultDirectoryProvider: IntelliJDefaultDirectoryProvider,
    private val availableToolsFacade: AvailableToolsFacade,
) : ToolProductHandler {
    /**
     * Launcher paths in product info are relative to the folder holding it. On Mac,
     * "../MacOS/idea" resolves to "Contents/Resources/../MacOS/idea", which normalizes to
     * "Contents/MacOS/idea".
     */
    private val relativeProductInfoPath = when(os) {
        Os.Windows, Os.Linux -> ".".toPath()
        Os.Mac -> "Contents/Resources/".toPath()
    }

    // Anything with alphabetic characters followed by a version, e.g. IntelliJIdea54 and not 2018.2.23427.7216
    private val dataDirectoryNameRegex = "([a-zA-Z]+)[0-9.]+".toRegex()

    /**
     * Digits only, with no separators: "20240401" parses to 2024-04-01.
     */
    private val majorReleaseDateFormat = LocalDate.Format {
        year()
        monthNumber()
        dayOfMonth()
    }

    override fun supports(productInfo: DetectedProductInfo): Boolean {
        return productInfo is IntelliJProductInfo
    }

    override suspend fun createInstalledTool(
        detectedToolInstance: DetectedToolInstance,
        availableTool: AvailableTool,
        version: AvailableVersion?,
        build: AvailableBuild?,
    ): InstalledTool {
        // Throws ClassCastException for any non-IntelliJ product info.
        val productInfo = detectedToolInstance.productInfo as IntelliJProductInfo

        // Prioritize the icon we detected before, fallback to logo from remote
        val icon = detectedToolInstance.icon ?: version?.icon

        // Only the first launch entry is used. An empty list leaves both the launch command and
        // the Java path null.
        val launchInfo = productInfo.launch.firstOrNull()
        val launchCommand = launchInfo?.launcherPath?.toPath()?.let(relativeProductInfoPath::resolve)?.normalized()

        val defaultIntelliJDirs = intelliJDefaultDirectoryProvider.directories(productInfo)
        val defaultIntelliJDirsFromAvailableBuild = build?.intelliJProperties?.defaultConfigDirectories
        // The merged result may be null, and then no IntelliJToolExtension is attached below.
        val defaultIntelliJDirsMerged = defaultIntelliJDirs.override(defaultIntelliJDirsFromAvailableBuild)
        val productCode = productInfo.productCode

        // A parseable local date wins. A missing or malformed one falls back to the catalog
        // licensing date, and it is null if both are absent.
        val majorVersionReleaseDate =
            productInfo.majorVersionReleaseDate?.let { try { LocalDate.parse(it, majorReleaseDateFormat) } catch (e: Exception) { null } }
                ?: version?.licensing?.releaseDate

        // Catalog fields are null when no build or version matched. Blank sales codes become null,
        // and missing install actions become empty AdditionalInstallAction instances.
        return InstalledTool(
            toolId = availableTool.toolId,
            toolName = availableTool.name,
            icon = icon,
            versionName = version?.name ?: productInfo.version,
            majorVersion = version?.majorVersion,
            majorVersionReleaseDate = majorVersionReleaseDate,
            salesCode = version?.licensing?.salesCode?.takeIf(String::isNotBlank),
            buildNumber = productInfo.buildNumber,
            ordinalBuildNumber = null,
            buildDateTime = build?.buildDateTime,
            launchCommandDefault = launchCommand,
            supportsRemoteDevelopment = build?.supportsRemoteDevelopment,
            javaPath = launchInfo?.javaExecutablePath?.toPath()?.let(relativeProductInfoPath::resolve)?.normalized(),
            propertiesDetected = true,
            fileAssociationsSupport = build?.fileAssociationsSupport,
            postInstall = build?.postInstall ?: AdditionalInstallAction(),
            preUninstall = build?.preUninstall ?: AdditionalInstallAction(),
            extensions = listOfNotNull(defaultIntelliJDirsMerged?.let { IntelliJToolExtension(it, productCode = productCode) })
        )
    }

    /**
     * Each value read from disk replaces the stored one only when present. Otherwise the stored
     * value is kept, so a partial product info never erases earlier data.
     */
    override suspend fun updateToolFromProductInfo(
        installedTool: InstalledTool,
        detectedToolInstance: DetectedToolInstance,
    ): InstalledTool {
        val productInfo = detectedToolInstance.productInfo as IntelliJProductInfo

        return installedTool.copy(
            icon = detectedToolInstance.icon ?: installedTool.icon,
            buildNumber = productInfo.buildNumber,
            majorVersionReleaseDate = productInfo.majorVersionReleaseDate?.let { try { LocalDate.parse(it, majorReleaseDateFormat) } catch (e: Exception) { null } }
                ?: installedTool.majorVersionReleaseDate,
            launchCommandDefault = productInfo.launch.firstOrNull()?.launcherPath?.toPath()?.let(relativeProductInfoPath::resolve)?.normalized() ?: installedTool.launchCommandDefault,
            javaPath = productInfo.launch.firstOrNull()?.javaExecutablePath?.toPath()?.let(relativeProductInfoPath::resolve)?.normalized() ?: installedTool.javaPath,
            extensions =
                if (installedTool.extensions.none { it is IntelliJToolExtension }) {
                    // With no IntelliJ extension yet, one is built from the locally derived
                    // directories alone, since nothing stored exists to merge.
                    installedTool.extensions + listOfNotNull(
                        intelliJDefaultDirectoryProvider.directories(productInfo).override(null)
                            ?.let { IntelliJToolExtension(it, productCode = productInfo.productCode) }
                    )
                } else {
                    // Existing IntelliJ extensions are recomputed by passing their stored
                    // directories to override, and a stored product code is kept. Other extensions
                    // pass through, and no element is dropped because every branch returns
                    // non-null.
                    installedTool.extensions.mapNotNull {
                        when (it) {
                            is IntelliJToolExtension -> {
                                val extensionDefaultConfigDirs = intelliJDefaultDirectoryProvider.directories(productInfo).override(it.defaultConfigDirectories)
                                val productCode = it.productCode ?: productInfo.productCode
                                it.copy(defaultConfigDirectories = extensionDefaultConfigDirs, productCode = productCode)
                            }
                            else -> it
                        }
                    }
                }
        )
    }

    /**
     * Queries the current catalog by product code. It then narrows the results in order: a single
     * result, an exact flavor-set match, a data-directory base-name match, and finally the tool
     * with the fewest flavors. A failed or empty query returns null.
     */
    override suspend fun findTool(detectedToolInstance: DetectedToolInstance): AvailableTool? {
        val detectedProductInfo = detectedToolInstance.productInfo as IntelliJProductInfo
        val vendorName = detectedProductInfo.productVendor?.lowercase()
        val productCode = detectedProductInfo.productCode
        val dataDirectoryName = detectedProductInfo.dataDirectoryName
        val flavorIds = detectedProductInfo.flavors.map { it.id }.toSet()

        val toolPredicate = ToolPredicate.ByProductCode(productCode.code)
        // Vendor comparison is case-insensitive. Null or JetBrains vendors are matched by product
        // code only, and any other vendor is added as a lowercased filter.
        val finalPredicate = if (vendorName == null || vendorName == JB_VENDOR.lowercase()) {
            toolPredicate
        } else {
            ToolPredicate.And(toolPredicate, ToolPredicate.ByVendor(vendorName))
        }

        val tools = availableToolsFacade.tools.queryToolsInfoOrNull(finalPredicate, AvailableToolsVersion.Current)
            ?: return null
        // Tools without IntelliJ properties or flavors count as -1, so they win. For flavor counts
        // [2, none, 0], the one with none is picked.
        val commonCaseTool = tools.minByOrNull { it.intelliJProperties?.flavors?.size ?: -1 } ?: return null

        if (tools.size == 1) return commonCaseTool

        // Equality is on whole sets. A 241+ build with no flavors therefore matches a tool whose
        // flavor list is empty, but not one without any flavor list.
        if (containsFlavors(detectedProductInfo)) { // find "by flavors" firstly
            val toolWithFlavors = tools.firstOrNull { availableTool ->
                availableTool.intelliJProperties?.flavors?.map { it.id }?.toSet() == flavorIds
            }
            if (toolWithFlavors != null) return toolWithFlavors
        }

        if (dataDirectoryName == null) {
            return commonCaseTool
        }

        Logger.debug("Multiple available tools match IntelliJ product code $productCode, using data directory name $dataDirectoryName to discriminate")
        // This issues one builds query per candidate tool. A tool is kept if any of its builds has
        // a config directory whose base name equals the detected one, and a failed query counts as
        // no match.
        val toolsWithDataDirName = tools.filter { availableTool ->
            availableToolsFacade.builds.queryBuildsInfoOrNull(
                BuildPredicate.all(availableTool.toolId),
            )?.any { availableBuild ->
                baseName(dataDirectoryName) == availableBuild.intelliJProperties?.defaultConfigDirectories?.config?.expanded?.name?.let { baseName(it) }
            } ?: false
        }

        val toolWithDataDirName = toolsWithDataDirName.firstOrNull()
        if (toolWithDataDirName != null) {
            if (toolsWithDataDirName.size == 1) {
                Logger.debug("The only tool matching $dataDirectoryName is ${toolWithDataDirName.toolId} ${toolWithDataDirName.name}")
            } else {
                Logger.debug("Several tools are matching $dataDirectoryName, using first one ${toolWithDataDirName.toolId} ${toolWithDataDirName.name}")
            }
        } else {
            Logger.debug("No tools matching $dataDirectoryName, using first one (${commonCaseTool.toolId} ${commonCaseTool.name})")
        }

        // When no tool matches, this falls back to the fewest-flavors tool chosen earlier.
        return toolWithDataDirName ?: commonCaseTool
    }

    /**
     * Builds from 241.0 onward are treated as flavor-aware even with an empty flavor list.
     */
    private fun containsFlavors(productInfo: IntelliJProductInfo): Boolean =
        productInfo.flavors.isNotEmpty() || productInfo.buildNumber >= BuildNumber("241.0")

    /**
     * Strips the trailing version: "IntelliJIdea2024.1" gives "IntelliJIdea". A name without
     * leading letters, such as "2018.2.23427.7216", is returned unchanged.
     */
    private fun baseName(dataDirectoryName: String): String {
        val matcher = dataDirectoryNameRegex.matchEntire(dataDirectoryName)
        return if (matcher != null && matcher.groupValues.size > 1) {
            matcher.groupValues[1]
        } else {
            dataDirectoryName
        }
    }

    private companion object {
        /**
         * Compared only after lowercasing both sides.
         */
        const val JB_VENDOR = "JetBrains"
    }
}
