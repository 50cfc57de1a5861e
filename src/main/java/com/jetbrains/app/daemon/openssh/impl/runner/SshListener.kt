package com.jetbrains.app.daemon.openssh.impl.runner

/**
 * Hooks around `ssh-add` and `ssh` invocations. Every hook does nothing by default.
 */
internal interface SshListener {
  suspend fun beforeSshAdd(context: SshAddContext) {}
  suspend fun afterSshAdd(context: SshAddContext, result: SshAddResult) {}
  suspend fun beforeSsh(context: SshContext) {}
  suspend fun afterSsh(context: SshContext) {}
  /**
   * This takes the ssh-add context, like the ssh-add hooks, and is separate from them.
   */
  suspend fun onSshAddAskpassRequest(context: SshAddContext) {}
}
