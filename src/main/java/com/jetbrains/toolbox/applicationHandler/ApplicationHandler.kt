/*
 * Declares the hooks that an application handler can implement for a feed item's lifecycle:
 * install, change, removal, uninstall, refresh and reset, plus hooks to rewrite and clean up
 * additional install steps and their commands. Every member except name has a default that does
 * nothing or returns its input, so an implementation overrides only what it needs.
 */
package com.jetbrains.toolbox.applicationHandler

import com.jetbrains.toolbox.LiteLocalFeedItem
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.feed.Command
import java.io.File

interface ApplicationHandler {
  val name: String

  /**
   * Suspending hooks fit ApplicationHandlers.notifyApplicationAndSuspend, which catches and logs a
   * handler's failure and then moves on to the next handler.
   */
  suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) = Unit
  suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) = Unit
  suspend fun onApplicationRemoved(item: LocalFeedItem) = Unit

  suspend fun onApplicationBeforeUninstall(item: LocalFeedItem) = Unit
  suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress? = null) = Unit
  suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress? = null) = Unit

  fun cleanupBaseImageBeforePatch(baseImageFeedItem: LiteLocalFeedItem) = Unit

  fun processInstallStep(stage: InstallStage, item: LocalFeedItem, step: AdditionalInstallStep, tempDir: File, logsDir: File): AdditionalInstallStep {
    return step
  }

  /**
   * The default returns the command unchanged, as supplied with the step.
   */
  fun processInstallStepCommand(stage: InstallStage, item: LocalFeedItem, step: AdditionalInstallStep, command: Command, tempDir: File, logsDir: File): Command {
    return command
  }

  fun cleanupInstallStepCommand(stage: InstallStage, item: LocalFeedItem, step: AdditionalInstallStep, command: Command, tempDir: File, logsDir: File) = Unit
  fun cleanupInstallStep(stage: InstallStage, item: LocalFeedItem, step: AdditionalInstallStep, tempDir: File, logsDir: File) = Unit

  suspend fun reset(item: LocalFeedItem) = Unit
}
