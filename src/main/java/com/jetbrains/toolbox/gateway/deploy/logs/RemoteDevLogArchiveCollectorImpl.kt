/*
 * Gathers every available log source for a dev environment into one zip archive while showing a
 * cancelable progress notification. The public collectAllLogs resolves the provider and
 * environment, builds the progress state flow that the notification manager displays, and hands
 * off to the private overload. That overload runs each applicable collection step in order,
 * forwarding each step's own progress into one shared reporter, and then zips the directories the
 * steps returned. The progress flow starts indeterminate, becomes determinate once the step count
 * is known, and is set to Finished however collection ends.
 */
package com.jetbrains.toolbox.gateway.deploy.logs

import com.intellij.util.io.Compressor
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.LocalLogCollector
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.common.io.addAllFromZip
import com.jetbrains.toolbox.common.io.extensionWithoutDot
import com.jetbrains.toolbox.common.io.nameWithoutExtension
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findEnvironment
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findProvider
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.trll
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.ProgressNotification
import com.jetbrains.toolbox.manager.ProgressNotification.Finished
import com.jetbrains.toolbox.manager.ProgressNotification.InProgress
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.buffer

class RemoteDevLogArchiveCollectorImpl(
  private val fileSystem: FileSystem,
  private val counterpartManager: ToolCounterpartManager,
  private val toolLogCollector: ToolLogCollector,
  private val localLogCollector: LocalLogCollector,
  private val environmentManager: DevEnvironmentManager,
  private val osIntegrationManager: OSIntegrationManager,
  private val fileUtils: FileUtils,
  private val notificationManager: NotificationManager,
) : RemoteDevLogArchiveCollector {
  /**
   * Throws via error if the provider or environment cannot be found. Opens the archive in the OS
   * only after collection succeeds and only when showFile is set.
   */
  override suspend fun collectAllLogs(environmentId: DevEnvironmentId, remoteChannelId: String?,  showFile: Boolean): Path {
    val provider = environmentManager.findProvider(environmentId.providerId) ?: error("Provider not found")
    val environment = environmentManager.findEnvironment(environmentId) ?: error("Environment not found")

    val toolName = remoteChannelId?.let {
      // The tool label is built only when a channel id is given and the remote tool service is
      // present; first() suspends until the installed-tool flow emits, and a null value leaves the
      // label null.
      environment.rawInterfaces.value?.remoteToolService?.getInstalledTool(RemoteChannelId(it))?.first()?.let { tool ->
        "${tool.toolName} ${tool.versionName}"
      }
    }

    val progress = MutableStateFlow<ProgressNotification>(initialProgress())

    val archive = try {
      // Captured before showing the notification so that the cancel callback cancels this call's
      // coroutine rather than the context the callback later runs in.
      val coroutineContext = currentCoroutineContext()

      notificationManager.showLogCollectionNotification(environment.name.value, toolName, progress) {
        coroutineContext.cancel()
      }

      collectAllLogs(provider, environment, remoteChannelId?.let(::RemoteChannelId), progress)
    } finally {
      // Runs on success, failure and cancellation alike, so the notification never stays in
      // progress.
      progress.value = Finished
    }

    if (showFile) {
      osIntegrationManager.openPath(archive)
    }

    return archive
  }

  /**
   * Remote and counterpart steps exist only when raw interfaces are present, and steps reporting
   * themselves not applicable are dropped. For example, with all four steps applicable, stepCount
   * is 5 and the reporter spans 500 units.
   */
  private suspend fun collectAllLogs(provider: DevEnvironmentProvider, environment: DevEnvironment, remoteChannelId: RemoteChannelId?, progress: MutableStateFlow<ProgressNotification>): Path = coroutineScope {
    val rawInterfaces = environment.rawInterfaces.value

    val logCollectionSteps = listOfNotNull(
      LocalLogCollectionStep(localLogCollector),
      DiagnosticsLogCollectionStep(environment.id, environment.diagnosticInfoCollector, provider.diagnosticInfoCollector, fileUtils, fileSystem),
      rawInterfaces?.let { RemoteLogCollectionStep(environment.id, remoteChannelId, it.logsCollectorService, it.getEnvironmentDescriptorManager(this), fileSystem, fileUtils) },
      rawInterfaces?.let { CounterpartLogCollectionStep(environment.id, remoteChannelId, it.remoteToolService, counterpartManager, toolLogCollector, fileUtils, fileSystem) },
    ).filter { it.isApplicable() }

    // One extra step for archiving; each step spans 100 progress units
    val stepCount = logCollectionSteps.size + 1
    val progressCount = 100 * stepCount

    val progressReporter = ActionProgress(2, trl("Starting log collection"), showProgress = true, totalSteps = progressCount.toLong())

    progress.value = InProgress(trl("Log collection"), progressReporter, canCancel = true)

    // Steps that return null add no directory to the archive. Each step starts at index * 100, and
    // its 0..1 progress adds up to 99 units; step index 2 at 0.5 reports 200 + 49 = 249.
    val paths = logCollectionSteps.mapIndexedNotNull { index, step ->
      val indexProgress = index * 100
      progressReporter.update(indexProgress.toLong())
      progressReporter.update(
        trll(
          "{{title}} (step {{step}} of {{totalSteps}})",
          "title" to step.title,
          "step" to notr((index + 1).toString()),
          "totalSteps" to notr(stepCount.toString()),
        )
      )

      val stepProgress = MutableStateFlow(0f)

      val progressJob = launch {
        stepProgress.collect { p ->
          progressReporter.update(indexProgress.toLong() + (p * 99).toLong())
        }
      }

      try {
        step.collect(stepProgress)
      } finally {
        // A state flow never completes, so the forwarding job must be cancelled or the enclosing
        // coroutineScope would never return.
        progressJob.cancel()
      }
    }

    // Marks the start of the archiving step, e.g. 400 of 500 when there are five steps.
    progressReporter.update((stepCount - 1) * 100L)

    val tempDirectory = fileUtils.createTempDirectory("tbx-logs").toOkioPath()
    // Only the temp directory's parent and name are used here, giving a unique sibling path with a
    // .zip suffix; the directory itself is deleted after zipping.
    val tempParent = tempDirectory.parent!!
    var resultArchive = tempParent.resolve("${tempDirectory.name}.zip")

    progressReporter.update(
      trll(
        "{{title}} (step {{step}} of {{totalSteps}})",
        "title" to trl("Archiving logs"),
        "step" to notr(stepCount.toString()),
        "totalSteps" to notr(stepCount.toString()),
      )
    )
    combinePathsIntoZip(paths, resultArchive)

    // Step output directories and the temp directory are deleted only after the archive has been
    // fully written.
    paths.forEach { p -> fileUtils.asyncDelete(p.toNioPath()) }
    fileUtils.asyncDelete(tempDirectory.toNioPath())

    return@coroutineScope resultArchive
  }


  /**
   * Each child of every collected directory becomes a top-level entry: directories are added
   * recursively under their own name, zip files are merged under a folder named without the
   * extension, and other files are added by name.
   */
  private fun combinePathsIntoZip(paths: List<Path>, zipFile: Path) {
    fileSystem.sink(zipFile).buffer().use { os ->

      Compressor.Zip(os.outputStream())
        .withLevel(6)
        .use { compressor ->
          paths.forEach { parentLogDir ->
            fileSystem.list(parentLogDir).forEach { p ->
              val isDirectory = fileSystem.metadata(p).isDirectory

              if (isDirectory) {
                compressor.addDirectory(p.name, p.toNioPath())
              } else {
                val isZip = p.extensionWithoutDot == "zip"

                if (isZip) {
                  compressor.addAllFromZip(p.toNioPath(), p.nameWithoutExtension)
                } else {
                  compressor.addFile(p.name, p.toNioPath())
                }
              }
            }
          }
        }
    }
  }

  companion object {
    /**
     * Indeterminate until the private collectAllLogs knows how many steps will run.
     */
    private fun initialProgress(): InProgress {
      val progressReporter = ActionProgress(1, notr("Starting log collection"), Progress.ProgressType.INDETERMINATE)
      return InProgress(notr("Log collection"), progressReporter, canCancel = true)
    }
  }
}
