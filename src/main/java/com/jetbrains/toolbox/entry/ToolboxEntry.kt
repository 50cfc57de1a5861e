/*
 * Starts the Toolbox App process. It sets up the JVM and a bootstrap logger, then reads the
 * settings early to choose the log level. Next it takes a start lock over an IPC socket to decide
 * whether this process is the main instance or a secondary one. A secondary instance forwards its
 * command line to the main instance and copies the reply to its own console and exit code, or, on
 * result 54 outside headless mode, opens a window about the running Agent. A main instance checks
 * whether the build has expired, may copy production settings to the Dev data folder, builds the
 * application and starts IPC. Helper methods stop the Agent by PID, escalating from a normal to a
 * forcible kill, and relaunch the app.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.app.os.CpuArch
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CommandLineResult
import com.jetbrains.toolbox.CommonApplicationSetup
import com.jetbrains.toolbox.StandardPathsBase
import com.jetbrains.toolbox.getDefaultLogLevel
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.common.ToolboxSocket
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.ipc.ApplicationStartLock
import com.jetbrains.toolbox.ipc.IpcInstanceFactory
import com.jetbrains.toolbox.ipc.MainInstance
import com.jetbrains.toolbox.ipc.SecondaryInstance
import com.jetbrains.toolbox.log.BootstrapLogger
import com.jetbrains.toolbox.settings.SettingsStorage

import java.nio.file.Path
import java.nio.file.LinkOption
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.CancellationException

import javax.swing.JOptionPane

import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.CopyActionResult
import kotlin.io.path.copyToRecursively
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.jvm.JvmStatic
import kotlin.jvm.optionals.getOrNull
import kotlin.system.exitProcess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.tinylog.Level
import org.tinylog.kotlin.Logger

object ToolboxEntry {
  @JvmStatic
  @Suppress("unused")
  fun startToolboxMain(args: Array<String>, pluginApiClassLoader: ClassLoader): Boolean? {
    try {
      Build.isAgent = false
      CommonApplicationSetup.setupSystemProperties()
      JBRSetup.setupJBR()
      val commandLine = CommandLine(args)
      // From this point, any uncaught exception on any thread goes to this logger with an empty
      // message.
      val bootstrapLogger = AppBootstrapLogger(commandLine, logsDirectory)
      Thread.setDefaultUncaughtExceptionHandler { _, e -> bootstrapLogger.error(e, "") }

      // Use the class loader of this entry point as the context class loader
      Thread.currentThread().contextClassLoader = this::class.java.classLoader

      // Grab enough to load the setting log level and start the logging
      val bootstrapDependencies = getDefaultBootstrapDependencies()
      val earlySettingsSnapshot = SettingsStorage(
        pathToSettings = bootstrapDependencies.pathToSettings,
        fileSystem = bootstrapDependencies.fileSystem,
        logger = bootstrapLogger
      ).readSettings(readOnly = false)
      // A missing log level in the advanced settings falls back to the build's default level.
      val earlyLogLevel = earlySettingsSnapshot.advanced.logLevel ?: Build.getDefaultLogLevel()
      bootstrapLogger.setDefaultLogLevel(earlyLogLevel)

      // These two lines should be first entries in the log
      val pid = ProcessHandle.current().pid()
      bootstrapLogger.info("pid: $pid")
      bootstrapLogger.info("cwd: ${getCurrentWorkingDirectory(bootstrapLogger)}")

      // The same factory pairs this process's pid with the socket path and later yields the
      // secondary client used to talk to the main instance.
      val ipcInstanceFactory = IpcInstanceFactory(
        bootstrapLogger,
        pid,
        ToolboxSocket.getSocketPath(StandardPathsBase("Toolbox"), appName = "ipc")
      )
      // runBlocking makes taking the lock synchronous; any failure here aborts startup with null
      // before an instance type is known.
      val currentInstance = try {
        runBlocking {
          ApplicationStartLock.tryLockOrHandleSecondary(bootstrapLogger, ipcInstanceFactory)
        }
      } catch (e: Throwable) {
        bootstrapLogger.error(e, "Failed to determine instance type or ensure the IPC")
        return null
      }

      when (currentInstance) {
        is SecondaryInstance -> {
          val secondaryResult = try {
            runBlocking {
              ipcInstanceFactory.secondary().sendToMain(hasChanged = false, commandLine)
            }
          } catch (e: Throwable) {
            Logger.error(e, "Failed to send message to the main instance")
            // Exit code 52 is used when forwarding to the main instance throws.
            exitProcess(52)
          }
          // If the main instance answers 54 and a UI is allowed, the Agent window is shown instead
          // of copying output; its pid comes from a second IPC call to the main instance.
          if (secondaryResult.result == 54 && !commandLine.isHeadless()) {
            val agentPid = runBlocking {
              ipcInstanceFactory.secondary().getMainInstancePid(Level.INFO)
            }
            showRunningAgentWindow(commandLine, bootstrapDependencies, agentPid, secondaryResult)
          } else {
            // Copy the stuff to console streams, which are connected from the process that sent the secondary command
            println(secondaryResult.output)
            System.err.println(secondaryResult.error)
            exitProcess(secondaryResult.result)
          }
          // Reached only after the window coroutine was launched; returning false leaves the
          // process alive for it.
          return false
        }

        is MainInstance -> {
          if (CpuArch.isUnderEmulation()) {
            Logger.warn("Running under emulation")
          }

          // Check if stale and error out
          if (Build.IsTimeBombEnabled) {
            val defaultExpirationSeconds = 2592000 // 30 days in seconds
            val testMaxSeconds = System.getenv("TOOLBOX_TIMEBOMB_TEST_SECONDS")?.toIntOrNull()
            // The test override is clamped to 0..2592000, so it can shorten but never extend the
            // lifetime; for example "-5" becomes 0 and the build expires at once, while a
            // non-numeric value is ignored.
            val maxSecondsSinceBuild = if (testMaxSeconds != null) {
              testMaxSeconds.coerceAtLeast(0).coerceAtMost(defaultExpirationSeconds)
            } else {
              defaultExpirationSeconds
            }

            // Compares now against buildDate plus the allowed seconds; an expired build exits with
            // code 911.
            if (Instant.now() > Instant.ofEpochMilli(Build.buildDate.toEpochMilliseconds())
                .plus(maxSecondsSinceBuild.toLong(), ChronoUnit.SECONDS)
            ) {
              Logger.error("The build is expired. Please use newer dev build")
              exitProcess(911)
            }
          }
          // Copying settings does nothing else and quits after that
          if (commandLine.copySettingsToDev) {
            copySettingsFromProdToDev()
            Logger.info("Successfully copied settings to Dev folder")
            exitProcess(0)
          }

          val creationResult = try {
            // Toolbox self-update is disabled for SNAPSHOT builds.
            createToolboxApplication(
              commandLine,
              bootstrapDependencies,
              pluginApiClassLoader = pluginApiClassLoader,
              enableToolboxUpdate = !Build.isSNAPSHOT
            )
          } catch (t: Throwable) {
            Logger.error(t, "Failed to create services: ${t.message}")
            return null
          }

          when (creationResult) {
            ToolboxApplicationCreationResult.ShouldExit -> {
              Logger.info("Should exit after init")
              return true
            }

            is ToolboxApplicationCreationResult.Success -> {
              Logger.info("Toolbox App initialized!")
              return try {
                // startIpc receives the created application; returning false afterwards keeps the
                // process running.
                currentInstance.startIpc(creationResult.toolboxApplication)
                false
              } catch (e: Throwable) {
                Logger.error(e, "Failed to start IPC")
                null
              }
            }
          }
        }

        else -> throw IllegalArgumentException("Expected MainInstance, got ${currentInstance::class.java.name}")
      }
    }

    catch (t: Throwable) {
      // Catch-all for anything not caught above, including failures before the bootstrap logger
      // exists, so it prints to stderr and reports null.
      t.printStackTrace()
      return null
    }
  }

  /**
   * Prefers the absolute, normalized NIO path of the empty path; on failure it falls back to the
   * user.dir property and then to "N/A".
   */
  private fun getCurrentWorkingDirectory(logger: BootstrapLogger): String {
    return try {
      Path.of("").toAbsolutePath().normalize().toString()
    } catch (e: Exception) {
      logger.warn(e, "Failed to resolve current working directory via java.nio.file.Path API")
      System.getProperty("user.dir") ?: "N/A"
    }
  }

  /**
   * Replaces the "Toolbox-Dev" data folder with a copy of the "Toolbox" one.
   */
  private fun copySettingsFromProdToDev() {
    @OptIn(ExperimentalPathApi::class)
    fun copyFileTree(source: okio.Path, target: okio.Path) {
      // Deleting the target first means the copy never merges with older Dev data.
      target.toFile().deleteRecursively()

      // Links are copied as links, not followed; sockets such as station.sock are left out. The
      // first error is rethrown and aborts the copy, which may leave the target partly filled.
      source
        .toNioPath()
        .copyToRecursively(
          target = target.toNioPath(),
          onError = { _, _, exception -> throw exception },
          followLinks = false,
        ) { from, to ->
          if (from.isRegularFile(LinkOption.NOFOLLOW_LINKS) || from.isDirectory(LinkOption.NOFOLLOW_LINKS) || from.isSymbolicLink()) {
            // Entries that are not files, directories or links are skipped, but the walk
            // continues.
            from.copyToIgnoringExistingDirectory(to, followLinks = false)
          }
          CopyActionResult.CONTINUE
        }
    }

    val prodPaths = StandardPathsBase("Toolbox")
    val devPaths = StandardPathsBase("Toolbox-Dev")
    copyFileTree(prodPaths.toolboxDataLocation, devPaths.toolboxDataLocation)
  }

  // Shows a window about the running Toolbox Agent, which has to be terminated before launching the Toolbox App.
  private fun showRunningAgentWindow(
    commandLine: CommandLine,
    bootstrapDependencies: ToolboxApplicationBootstrapDependencies,
    agentPid: Long,
    commandLineResult: CommandLineResult,
  ) {
    Logger.info("The Toolbox Agent process (PID: $agentPid) has to be terminated before launching Toolbox App")

    // A separate dependency container is built for this case; the OS integration manager and the
    // application coroutine scope are taken from it.
    val koinContainer = createKoinWhenAgentRunning(commandLine, bootstrapDependencies)
    val osIntegrationManager = koinContainer.get<OSIntegrationManager>()
    val applicationScope = koinContainer.get<CoroutineScope>()

    // Launching on Dispatchers.Default lets this method return at once; only cancellation of that
    // coroutine quits the process here, and other completions do not exit.
    applicationScope.launch(Dispatchers.Default) {
      showRunningAgentWindowInBackground(agentPid, osIntegrationManager, commandLineResult)
    }.invokeOnCompletion {
      if (it is CancellationException) {
        // Quit when the window coroutine has been cancelled
        quitToolboxApp(commandLineResult)
      }
    }
  }

  /**
   * Copies a secondary command's result to this process: error text to stderr, output to stdout,
   * then exits with its result code; the Nothing type tells callers it never returns.
   */
  internal fun quitToolboxApp(commandLineResult: CommandLineResult): Nothing {
    System.err.println(commandLineResult.error)
    println(commandLineResult.output)
    exitProcess(commandLineResult.result)
  }

  /**
   * @return `true` if the operation succeeded
   */
  internal fun killAgentWithMessages(agentPid: Long): Boolean {
    // A failed kill shows a modal error dialog and returns false; the caller decides what to do
    // next.
    val killSucceeded = killAgent(agentPid)
    if (!killSucceeded) {
      JOptionPane.showMessageDialog(
        null, // centers the message box on the screen
        "Failed to kill the Toolbox Agent (pid: $agentPid). Try to kill it manually and restart the Toolbox App",
        "Failed to kill the Toolbox Agent",
        JOptionPane.ERROR_MESSAGE
      )
      return false
    }
    return true
  }

  /**
   * @return `true` if the operation succeeded
   */
  internal fun restartToolboxAppWithMessages(osIntegrationManager: OSIntegrationManager): Boolean {
    // A false result from the OS integration manager shows an error dialog; the Agent has already
    // been killed by then, as the dialog text says.
    val appStartedSuccessfully = osIntegrationManager.runToolboxApp()
    if (!appStartedSuccessfully) {
      JOptionPane.showMessageDialog(
        null, // centers the message box on the screen
        "Successfully killed Toolbox Agent but failed to restart Toolbox App. Try to restart the Toolbox App manually",
        "Failed to restart the Toolbox App",
        JOptionPane.ERROR_MESSAGE
      )
      return false
    }
    return true
  }

  /**
   * @param agentPid PID of the Toolbox Agent process to kill
   * @return `true` if the Toolbox Agent was terminated, `false` if its process handle couldn't be obtained or it is still alive
   */
  private fun killAgent(agentPid: Long): Boolean {
    // Escalates from destroy and a wait, to destroyForcibly and a wait, to a final lookup of the
    // PID; at every lookup after the first, a missing process counts as success.
    val processHandle = ProcessHandle.of(agentPid)
    val handle = processHandle.getOrNull()
    if (handle == null) {
      Logger.error("Failed to kill Toolbox Agent: couldn't get process handle of PID: $agentPid")
      return false
    }
    handle.destroy()

    val finishedNormally = runBlocking {
      awaitFinishedNormally(handle)
    }

    if (finishedNormally) {
      return true
    }

    // Looks up the PID again instead of reusing handle, so a process that exited after the wait
    // returned false is treated as gone.
    val forcibleHandle = ProcessHandle.of(agentPid).getOrNull()
    if (forcibleHandle == null) {
      // process not existing anymore means it exited normally
      return true
    }

    Logger.warn("Process with PID: $agentPid hasn't finished normally. Killing forcibly")
    forcibleHandle.destroyForcibly()

    val finishedForcibly = runBlocking {
      awaitFinishedForcibly(forcibleHandle)
    }

    if (finishedForcibly) {
      return true
    }

    // both killing methods failed, give up and return with whatever we have
    val ivansHandle = ProcessHandle.of(agentPid).getOrNull()
    if (ivansHandle == null) {
      return true
    } else {
      Logger.warn("Process with PID: $agentPid hasn't finished forcibly. Couldn't stop Agent automatically")
      return false
    }
  }
}
