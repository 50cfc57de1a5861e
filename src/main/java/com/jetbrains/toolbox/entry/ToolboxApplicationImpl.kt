/*
 * Routes command lines, arriving at startup or from a second instance, to Koin-provided services,
 * and holds back desktop UI setup until the lifecycle tracker allows general UI. uiInitTask is a
 * lazy job that is started either when allowGeneralUi emits true or when a second instance asks to
 * open a window. Because starting an already-started Job does nothing, the setup runs only once.
 * Most command handling launches coroutines on the shared scope and returns a result code straight
 * away, without waiting for them.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationStartType
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CommandLineResult
import com.jetbrains.toolbox.ToolboxApplication
import com.jetbrains.toolbox.common.blurTokens
import com.jetbrains.toolbox.desktop.setupAboutHandler
import com.jetbrains.toolbox.desktop.setupOpenWindowEventListener
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthManager
import com.jetbrains.toolbox.installCommands.InstallCommandFactory
import com.jetbrains.toolbox.installCommands.InstallCommandHandlers
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.protocolhandler.JetBrainsProtocolHandler
import com.jetbrains.toolbox.ui.window.AppActivateRequestEntity
import com.jetbrains.toolbox.ui.window.ShowAboutRequestEntity
import com.jetbrains.toolbox.ui.window.WindowStateManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.core.Koin
import org.tinylog.kotlin.Logger

class ToolboxApplicationImpl(override val koin: Koin, private val uiInit: () -> Unit) :
  ToolboxApplication {

  internal val enterpriseIntelliJAuthManager: EnterpriseIntelliJAuthManager = koin.get()
  internal val protocolHandler: JetBrainsProtocolHandler = koin.get()
  private val installCommandFactory: InstallCommandFactory = koin.get()
  private val installCommandHandlers: InstallCommandHandlers = koin.get()
  private val windowStateManager: WindowStateManager = koin.get()
  private val coroutineScope: CoroutineScope = koin.get()
  internal val lifecycleTracker: AppLifecycleTracker = koin.get()

  /**
   * LAZY keeps the listeners and uiInit from running at construction; later start() calls return
   * false and do not rerun the setup.
   */
  internal val uiInitTask: Job = coroutineScope.launch(start = CoroutineStart.LAZY) {
    setupOpenWindowEventListener {
      coroutineScope.launch {
        lifecycleTracker.uiLaunch()
        // The activation waits until allowGeneralUi emits true, so a window event that comes in
        // before the UI is allowed is delayed, not dropped.
        lifecycleTracker.allowGeneralUi.first { it }
        AppActivateRequestEntity.activateApp()
      }
    }

    setupAboutHandler {
      coroutineScope.launch {
        lifecycleTracker.uiLaunch()
        // This waits for the UI the same way the open-window listener does, before the about
        // request is made.
        lifecycleTracker.allowGeneralUi.first { it }
        ShowAboutRequestEntity.requestShowAbout()
      }
    }

    uiInit()
  }

  init {
    coroutineScope.launch {
      // This collection never ends on its own; each true emission calls start() again, which has
      // no effect after the first.
      lifecycleTracker.allowGeneralUi.collect {
        if (it) {
          uiInitTask.start()
        }
      }
    }
  }

  /**
   * Messages from an agent are refused with code 54 before the arguments are parsed.
   */
  override fun handleMessageFromSecondInstance(isAgent: Boolean, args: Array<out String>): CommandLineResult {
    Logger.info("Message from a second instance: ${blurTokens(args)}")

    if (isAgent) {
      Logger.warn("Cannot handle cli command coming from agent")
      return CommandLineResult(54, "", "")
    }

    // The spread copies the Array<out String> into the Array<String> that CommandLine takes.
    val commandLine = CommandLine(arrayOf(*args))
    if (!commandLine.isHeadless()) {
      coroutineScope.launch {
        lifecycleTracker.uiLaunch()
      }
    }

    // Marked true, so arguments without links still open the window.
    return handleCommandLineArguments(commandLine, true)
  }

  private fun openWindow() {
    uiInitTask.start()

    coroutineScope.launch {
      windowStateManager.restoreWindows()
    }
  }

  /*
   *  Handles, in order: an enterprise auth request, an install command, an IDE daemon process id,
   *  and finally the remaining plain arguments, which are treated as protocol links (the first one is skipped).
   *  Without links, "--minimize" or a non-app command origin, a call from a second instance just opens the window.
   */
  fun handleCommandLineArguments(commandLine: CommandLine, fromSecondInstance: Boolean): CommandLineResult {
    // An auth request ends handling here: code 1 is returned while the request keeps running in
    // the background, and the install, pid and link steps are skipped.
    commandLine.enterpriseAuthRequest
                ?.let { enterpriseAuthRequest ->
                  coroutineScope.launch {
                    lifecycleTracker.withActivity("TBE auth request") {
                      enterpriseIntelliJAuthManager.handleAuthRequest(enterpriseAuthRequest)
                    }
                  }

                  return CommandLineResult(1, "", "")
                }

    commandLine.installCommand
                ?.let { installCmd ->
                  val installCommands = installCommandFactory.create(installCmd)
                  // A malformed install command is only logged, and handling goes on to the later
                  // steps.
                  if (installCommands == null) {
                    Logger.error("Provided malformed install command: $installCmd")
                  }
                  else {
                    installCommandHandlers.handle(installCommands, false)
                  }
                }

    commandLine.ideDaemonPid
                ?.let { pid ->
                  val processOptional = ProcessHandle.of(pid)
                  if (processOptional.isPresent) {
                    lifecycleTracker.registerProcessHandle(processOptional.get())
                  }
                  else {
                    return CommandLineResult(2, "", "Can't find process with ID $pid, won't serve as a daemon for it")
                  }
                }

    commandLine.arguments
                .filter { it.isNotEmpty() && it != "\"\"" && !it.startsWith("-") }
                .let {
                  if (it.size > 1 || commandLine.arguments.contains("--minimize") || commandLine.commandOrigin != null && commandLine.commandOrigin != ApplicationStartType.APP) {
                    it.drop(1).forEach { arg ->
                      coroutineScope.launch {
                        val name = "Handling protocol link $arg"
                        lifecycleTracker.withActivity(name) {
                          protocolHandler.handle(arg, commandLine)
                        }
                      }
                    }
                  }
                  else if (fromSecondInstance) {
                    openWindow()
                  }

                }

    // Code 0 is returned even while the launched link handlers are still running.
    return CommandLineResult(0, "", "")
  }
}
