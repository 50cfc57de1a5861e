/*
 * Describes a VS Code installation for one operating system, chosen when the object is built. It
 * gives candidate launch and CLI paths for detecting existing installs, single paths for installs
 * it sets up, and the icon location. On Linux it also lists the extra subfolders to scan.
 */
package com.jetbrains.toolbox.vscode.paths

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.tools.WellKnownApplications

class VsCodeInstallationInfoProvider(os: Os) : InstallationInfoProvider {
    override val toolId = WellKnownApplications.vsCode
    override val deserializer = VsCodeProductInfo.serializer()
    override val startupWmClassPrefix = "code"
    /**
     * On Linux, detection tries the bare binary and also the x64 and arm64 archive folders, so an
     * unpacked archive directory is still found.
     */
    override val detectedLaunchCommands = when (os) {
        Os.Windows -> listOf("code.exe")
        Os.Mac -> listOf("Contents/Resources/app/bin/code")
        Os.Linux -> listOf("code", "VSCode-linux-arm64/code", "VSCode-linux-x64/code")
    }
    /**
     * On Mac the list of CLI candidates is empty, so no CLI path is offered during detection.
     */
    override val detectedCliCommands = when (os) {
        Os.Windows -> listOf("bin/code.cmd")
        Os.Mac -> emptyList()
        Os.Linux -> listOf("bin/code", "VSCode-linux-arm64/bin/code", "VSCode-linux-x64/bin/code")
    }
    override val installedLaunchCommand = when (os) {
        Os.Windows -> "code.exe"
        Os.Mac -> "Contents/Resources/app/bin/code"
        Os.Linux -> "code"
    }
    override val installedCliCommand = when (os) {
        Os.Windows -> "bin/code.cmd"
        Os.Mac -> null
        Os.Linux -> "bin/code"
    }
    override val icon = when (os) {
        Os.Windows -> "code.exe"
        Os.Mac -> "Contents/Resources/app/out/media/code-icon.svg"
        Os.Linux -> "resources/app/out/media/code-icon.svg"
    }
    /**
     * These folder names match the prefixes used in the Linux detected commands above, so both
     * sets need to change together.
     */
    override val additionalSubpathsToScan = if (os == Os.Linux) listOf(
        "VSCode-linux-x64",
        "VSCode-linux-arm64",
    ) else emptyList()
}
