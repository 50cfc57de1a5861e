/*
 * Describes a VSCodium installation for the operating system given when the object is built. The
 * candidate lists are used for detecting existing installs, and the single paths for installs it
 * sets up. It uses the same product-info deserializer as the other VS Code family providers.
 */
package com.jetbrains.toolbox.vscode.paths

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.tools.WellKnownApplications

class VsCodiumInstallationInfoProvider(os: Os) : InstallationInfoProvider {
    override val toolId = WellKnownApplications.vsCodium
    override val deserializer = VsCodeProductInfo.serializer()
    override val startupWmClassPrefix = "vscodium"
    override val detectedLaunchCommands = when (os) {
        Os.Windows -> listOf("VSCodium.exe")
        Os.Mac -> listOf("Contents/Resources/app/bin/codium")
        // On Linux, detection tries the bare binary first and then the arm64 and x64 archive
        // folders.
        Os.Linux -> listOf("codium", "VSCodium-linux-arm64/codium", "VSCodium-linux-x64/codium")
    }
    override val detectedCliCommands = when (os) {
        Os.Windows -> listOf("bin/codium.cmd")
        Os.Mac -> emptyList()
        Os.Linux -> listOf("bin/codium", "VSCodium-linux-arm64/bin/codium", "VSCodium-linux-x64/bin/codium")
    }
    override val installedLaunchCommand = when (os) {
        Os.Windows -> "VSCodium.exe"
        Os.Mac -> "Contents/Resources/app/bin/codium"
        Os.Linux -> "codium"
    }
    override val installedCliCommand = when (os) {
        Os.Windows -> "bin/codium.cmd"
        // On Mac both the installed and the detected CLI values are empty, so no CLI command is
        // given there.
        Os.Mac -> null
        Os.Linux -> "bin/codium"
    }
    override val icon = when (os) {
        // Every system uses the same SVG under the app resources, and only Mac adds the Contents
        // prefix of the bundle.
        Os.Windows -> "resources/app/out/media/code-icon.svg"
        Os.Mac -> "Contents/Resources/app/out/media/code-icon.svg"
        Os.Linux -> "resources/app/out/media/code-icon.svg"
    }
}
