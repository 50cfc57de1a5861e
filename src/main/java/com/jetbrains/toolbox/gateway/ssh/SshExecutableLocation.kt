/*
 * Exposes the current SSH executable as a state flow that callers can read or collect.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.app.daemon.openssh.SshExecutable
import kotlinx.coroutines.flow.StateFlow

interface SshExecutableLocation  {

    val state : StateFlow<SshExecutable>
}
