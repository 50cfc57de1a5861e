/*
 * Splits a connection's SSH identity files into keys loaded into an SSH agent and keys that must
 * be passed to ssh explicitly. resolveKeys first drops missing and duplicate paths, then picks an
 * agent socket from the connection environment, the configured IdentityAgent or the provider, in
 * that order. When agent use is requested and a socket is found, addKeysToAgent builds an agent
 * interface over that socket and lets SshAddService try each key. Otherwise every key stays
 * explicit.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

internal class SshKeyResolverImpl(
  private val sshAgentInterfaceFactory: SshAgentInterfaceFactory,
  private val commandBuilder: SshCommandBuilder,
  private val scope: CoroutineScope,
  private val sshAuthSockProvider: SshAuthSockProvider = EnvironmentSshAuthSockProvider(),
) : SshKeyResolver {

  override suspend fun resolveKeys(
    identityFiles: List<String>,
    connectionInfo: ConnectionInfo,
    shouldUseAgent: Boolean,
    identityAgentPath: String?,
    sshListeners: List<SshListener>,
  ): ResolvedKeys {
    // Missing files are only logged and skipped, not treated as errors. distinct runs after the
    // filter, so [a, b, a] with both files present gives [a, b].
    val existingKeys = identityFiles.filter { path ->
      if (!Files.exists(Path.of(path))) {
        LOG.warn("Key at path '$path' doesn't exist and will be ignored")
        false
      }
      else {
        true
      }
    }.distinct()

    val agentSockPath = getAgentSockPath(connectionInfo, identityAgentPath)
    // Both conditions must hold: if agent use is requested but no source yields a socket, the code
    // falls back to passing every key explicitly.
    return if (shouldUseAgent && agentSockPath != null) {
      addKeysToAgent(existingKeys, connectionInfo, agentSockPath, sshListeners)
    }
    else {
      LOG.info("SSH agent not used - all keys will be passed explicitly")
      // The arguments map to originalKeys, remainingKeys and keysAddedToAgent. Every key is
      // therefore both original and remaining, and none counts as added.
      ResolvedKeys(existingKeys, existingKeys, emptyList())
    }
  }

  // The connection's SSH_AUTH_SOCK wins over the configured IdentityAgent, which wins over the provider's value
  private fun getAgentSockPath(connectionInfo: ConnectionInfo, identityAgentPath: String?): String? {
    return connectionInfo.environment["SSH_AUTH_SOCK"]
           ?: identityAgentPath
           ?: sshAuthSockProvider.get()
  }

  private suspend fun addKeysToAgent(
    keys: List<String>,
    connectionInfo: ConnectionInfo,
    identityAgentPath: String,
    listeners: List<SshListener>,
  ): ResolvedKeys {
    // The chosen socket is set as SSH_AUTH_SOCK, so ssh-add reaches that agent even when the path
    // came from IdentityAgent or the provider rather than the connection environment.
    val sshAuthSockEnv = mapOf("SSH_AUTH_SOCK" to identityAgentPath)
    val envVars = commandBuilder.buildEnvironment(connectionInfo, sshAuthSockEnv)

    val sshAgentInterface = sshAgentInterfaceFactory.create(envVars, listeners, scope)
    val sshAddService = SshAddService(sshAgentInterface, listeners)
    val keysNotAddedToAgent = sshAddService.addKeysToAgent(keys)

    // Added keys are the complement of what SshAddService reports as not added, in the original
    // order. Keys [a, b, c] with [b] not added give [a, c].
    val keysAddedToAgent = keys.filter { it !in keysNotAddedToAgent }
    LOG.info("Keys added to agent: ${keysAddedToAgent.size}, keys for CLI: ${keysNotAddedToAgent.size}")

    return ResolvedKeys(
      originalKeys = keys,
      remainingKeys = keysNotAddedToAgent,
      keysAddedToAgent = keysAddedToAgent
    )
  }

}

internal val LOG = Logger.tag("daemon-ssh")
