/*
 * Gives Cursor's tool id, product-info deserializer, window-class prefix, launch command, CLI
 * command and icon, chosen per operating system when the object is built. Paths are relative to
 * the installation.
 */
package com.jetbrains.toolbox.vscode.paths

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.tools.WellKnownApplications

class CursorInstallationInfoProvider(os: Os) : InstallationInfoProvider {
    override val toolId = WellKnownApplications.cursor
    override val deserializer = VsCodeProductInfo.serializer()
    override val startupWmClassPrefix = "cursor"
    override val installedLaunchCommand = when (os) {
        Os.Windows -> "cursor.exe"
        Os.Mac -> "Contents/Resources/app/bin/cursor"
        Os.Linux -> "cursor"
    }
    /**
     * A null value on Windows and Mac means no CLI command is given for those systems.
     */
    override val installedCliCommand = when (os) {
        Os.Windows -> null
        Os.Mac -> null
        Os.Linux -> "bin/cursor"
    }
    override val icon = when (os) {
        // On Windows the icon points at the executable itself, while Mac and Linux use a PNG
        // inside the app resources.
        Os.Windows -> "cursor.exe"
        Os.Mac -> "Contents/Resources/app/out/media/logo.png"
        Os.Linux -> "resources/app/out/media/logo.png"
    }
}
