/*
 * Keeps one OpenSshConnection per ConnectionInfo in front of another SshConnectionService, so
 * later connect calls with equal info reuse it, each returned through withPromptHandler with that
 * caller's prompt handler.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.openssh.OpenSshConfig
import com.jetbrains.app.daemon.openssh.SshPromptHandler
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PooledSshConnectionService(
  private val underlyingConnectionService: SshConnectionService
) : SshConnectionService {
  private val mutex = Mutex() // Can't use ConcurrentHashMap, since we need locking for building session
  private val pool = mutableMapOf<ConnectionInfo, OpenSshConnection>()

  override suspend fun connect(
    openSshConfig: OpenSshConfig,
    promptHandler: SshPromptHandler,
    connectionInfo: ConnectionInfo
  ): OpenSshConnection {
    return mutex.withLock {
      // The mutex stays held across the underlying connect, so a second caller with the same key
      // waits and then finds the pooled entry instead of opening a duplicate; if connect throws,
      // nothing is stored.
      val pooledConnection = pool[connectionInfo] ?: underlyingConnectionService.connect(openSshConfig, promptHandler, connectionInfo).also {
        pool[connectionInfo] = it
      }
      pooledConnection.withPromptHandler(promptHandler)
    }
  }
}
