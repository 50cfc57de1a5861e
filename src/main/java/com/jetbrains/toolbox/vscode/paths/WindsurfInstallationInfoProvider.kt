/*
 * Describes how to recognize a Windsurf installation for the InstallationInfoProvider contract.
 * The Os passed to the constructor picks, once at construction, every relative path this provider
 * reports: launchers, CLI scripts and the icon. A WindsurfProductInfo serializer is supplied for
 * reading the product metadata.
 */
package com.jetbrains.toolbox.vscode.paths

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.WellKnownApplications
import kotlinx.serialization.KSerializer

internal class WindsurfInstallationInfoProvider(os: Os) : InstallationInfoProvider {

    override val toolId: ToolId = WellKnownApplications.windsurf

    override val deserializer: KSerializer<WindsurfProductInfo> = WindsurfProductInfo.serializer()

    override val startupWmClassPrefix = "windsurf"

    /**
     * Linux lists two launcher candidates, the second under the Windsurf subdirectory that
     * additionalSubpathsToScan also adds.
     */
    override val detectedLaunchCommands = when (os) {
        Os.Linux -> listOf("windsurf", "Windsurf/windsurf")
        Os.Mac -> listOf("Contents/Resources/app/bin/windsurf")
        Os.Windows -> listOf("windsurf.exe")
    }

    override val detectedCliCommands = when (os) {
        Os.Linux -> listOf("bin/windsurf", "Windsurf/bin/windsurf")
        // Mac has no CLI candidate, so this list is empty and installedCliCommand is null for Mac.
        Os.Mac -> listOf()
        Os.Windows -> listOf("bin/windsurf.cmd")
    }

    override val installedLaunchCommand = when (os) {
        Os.Linux -> "windsurf"
        Os.Mac -> "Contents/Resources/app/bin/windsurf"
        Os.Windows -> "windsurf.exe"
    }

    override val installedCliCommand = when (os) {
        Os.Linux -> "bin/windsurf"
        Os.Mac -> null
        Os.Windows -> "bin/windsurf.cmd"
    }

    /**
     * Linux and Windows share one relative icon path, and Mac uses the same path under the
     * bundle's Contents/Resources.
     */
    override val icon = when(os) {
        Os.Linux -> "resources/app/out/media/code-iconsvg.svg"
        Os.Mac -> "Contents/Resources/app/out/media/code-iconsvg.svg"
        Os.Windows -> "resources/app/out/media/code-iconsvg.svg"
    }

    override val additionalSubpathsToScan = when(os) {
        // on Linux, also scan the Windsurf subdirectory
        Os.Linux -> listOf("Windsurf")
        else -> listOf()
    }

}
