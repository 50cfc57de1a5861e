/*
 * Checks whether a path is a usable OpenSSH client by running it with -V, waiting up to five
 * seconds and reading the version banner from stderr. Failing to start, timing out, a nonzero exit
 * or an unrecognised banner all return Failure instead of throwing.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.SshExecutableType
import com.jetbrains.app.daemon.openssh.SshExecutableValidator
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.tag
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.text.Charsets

private val LOG = Logger.tag("SshExecutableValidatorImpl")

class SshExecutableValidatorImpl : SshExecutableValidator {
  override fun validate(executable: String): SshExecutableValidator.Result {
    LOG.debug("Testing OpenSSH client in path: $executable")
    try {
      val process = try {
        ProcessBuilder(executable, "-V").start()
      }
      catch (e: IOException) {
        LOG.debug("Starting $executable failed: ${e.message}")
        return SshExecutableValidator.Result.Failure
      }

      val completedProcess = try {
        process
          .onExit()
          .get(5, TimeUnit.SECONDS)
      }
      catch (e: TimeoutException) {
        // Kills the hung process before rethrowing, so the outer catch turns the timeout into
        // Failure without leaving the process running.
        process.destroyForcibly()
        throw e
      }

      if (completedProcess.exitValue() != 0) return SshExecutableValidator.Result.Failure

      // ssh -V prints its version to stderr, so errOut is the text matched below; stdout is read
      // only for logging.
      val errOut = completedProcess.errorStream.readAllBytes().toString(Charsets.UTF_8).trim()
      val stdout = completedProcess.inputStream.readAllBytes().toString(Charsets.UTF_8).trim()
      LOG.debug("STDERR: $errOut")
      LOG.debug("STDOUT: $stdout")

      return when {
        // Must come before the plain OpenSSH check, since a Windows banner also contains OpenSSH
        // and would otherwise be typed OPENSSH.
        errOut.contains("OpenSSH_for_Windows") -> SshExecutableValidator.Result.Success(SshExecutableType.OPENSSH_WINDOWS, errOut)
        errOut.contains("OpenSSH") -> SshExecutableValidator.Result.Success(SshExecutableType.OPENSSH, errOut)
        else -> SshExecutableValidator.Result.Failure
      }
    }
    catch (e: Exception) {
      LOG.debug("Testing $executable failed", e)
      return SshExecutableValidator.Result.Failure
    }
  }
}
