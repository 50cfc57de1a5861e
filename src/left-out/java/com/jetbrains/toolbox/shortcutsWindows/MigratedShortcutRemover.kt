/*
 * Installer step that, only for a migration, removes the shortcut path last recorded in the
 * channel's Windows shortcut extension through Win32Shortcuts and logs each outcome; the installed
 * tool is returned unchanged in every case.
 */
package com.jetbrains.toolbox.shortcutsWindows

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstaller
import org.tinylog.kotlin.Logger

/**
 * Removes old shortcuts after migrations.
 */
class MigratedShortcutRemover(private val win32Shortcuts: Win32Shortcuts) : ToolInstaller {
    override suspend fun install(installedTool: InstalledTool, channelState: ChannelState.Installing): InstalledTool {
        if (channelState.isMigration) {
            val windowsShortcutExtension = getWindowsShortcutExtension(channelState.channel)
            // Null when the channel has no Windows shortcut extension or no recorded path; either
            // way the step only logs and skips removal.
            val oldShortcut = windowsShortcutExtension?.lastShortcutPath
            if (oldShortcut != null) {
                Logger.info("Removing old shortcut '$oldShortcut'")
                removeApplicationShortcut(win32Shortcuts, oldShortcut)
            } else {
                Logger.info("No old shortcut to remove for channel '${channelState.channel.installationDirectory}'")
            }
        } else {
            Logger.debug { "Not migration, so not removing shortcut for channel '${channelState.channel.installationDirectory}'" }
        }
        return installedTool
    }
}
