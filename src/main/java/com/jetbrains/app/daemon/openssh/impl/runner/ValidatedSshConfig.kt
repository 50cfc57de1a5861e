/*
 * Builds a connection's SSH setup only after the ssh executable is present and passes validation,
 * failing with SshExecutableMissingException or SshExecutableException otherwise. create then asks
 * that executable for the effective config of the connection and parses the IdentityFile and
 * IdentityAgent entries from it. It runs conflict detection on the same dumped text and hands the
 * parsed entries to the key resolver. The order matters: the dump needs a validated executable,
 * and key resolution needs the parsed dump.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.openssh.SshExecutableException
import com.jetbrains.app.daemon.openssh.SshExecutableMissingException
import com.jetbrains.app.daemon.openssh.SshExecutableValidator
import com.jetbrains.app.daemon.openssh.SshError
import kotlinx.coroutines.flow.StateFlow

internal data class ValidatedSshConfig(
  val executablePathFlow: StateFlow<String?>,
  val connectionInfo: ConnectionInfo,
  val resolvedKeys: ResolvedKeys,
  val sshAgentConflict: SshError.SshAgentConflict?,
) {
  companion object {
    suspend fun create(
      executablePathFlow: StateFlow<String?>,
      connectionInfo: ConnectionInfo,
      validator: SshExecutableValidator,
      configDumper: SshConfigDumper,
      keyResolver: SshKeyResolver,
      conflictDetector: SshAgentConflictDetector,
      sshListeners: List<SshListener>,
    ): ValidatedSshConfig {
      // This takes a single snapshot of the flow. A later path change does not redo validation or
      // key resolution, although the flow itself is still stored in the result.
      val currentExecutable = executablePathFlow.value
                              ?: throw SshExecutableMissingException()

      if (validator.validate(currentExecutable) is SshExecutableValidator.Result.Failure) {
        throw SshExecutableException(currentExecutable)
      }

      val dumpedConfig = configDumper.dumpConfig(currentExecutable, connectionInfo)
      val parsedDumpedConfig = SshConfigParser(dumpedConfig)
      val identityFiles = parsedDumpedConfig.getIdentityFiles()
      val identityAgent = parsedDumpedConfig.getIdentityAgent()
      // The conflict check reads the raw dumped config, not the parsed entries. Its result is
      // stored as is and does not influence which keys are resolved.
      val conflict = conflictDetector.detectConflict(dumpedConfig, connectionInfo)
      val shouldUseSystemSshAgent = connectionInfo.shouldUseSystemSshAgent
      val resolvedKeys = keyResolver.resolveKeys(identityFiles, connectionInfo, shouldUseSystemSshAgent, identityAgent, sshListeners)

      return ValidatedSshConfig(
        executablePathFlow = executablePathFlow,
        connectionInfo = connectionInfo,
        resolvedKeys = resolvedKeys,
        sshAgentConflict = conflict,
      )
    }
  }
}
