/*
 * Models the SSH executable choices: the default, a custom one, or a given SshExecutable entry.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.app.daemon.openssh.SshExecutable

internal sealed interface SshExecutableItem {
    data object Default : SshExecutableItem
    data object Custom : SshExecutableItem
    data class Entry(val sshExecutable: SshExecutable) : SshExecutableItem
}
