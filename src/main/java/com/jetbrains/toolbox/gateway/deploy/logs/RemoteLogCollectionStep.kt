/*
 * Downloads a remote Toolbox Agent log archive for one environment into a fresh temporary
 * directory. isApplicable enables the step only when the environment descriptor's
 * allowLogCollection flag is set. collect asks the logs service for the archive, checks its
 * declared size, and streams it to disk while writing a 0..1 fraction into the shared progress
 * flow. On success the caller gets the directory; on failure it gets null and the directory is
 * queued for deletion.
 */
package com.jetbrains.toolbox.gateway.deploy.logs

import com.jetbrains.app.daemon.ssh.deploy.ProgressInputStream
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.agentNetworkApi.logs.LogsCollectorService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import com.jetbrains.toolbox.i18n.trl
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.buffer
import org.tinylog.kotlin.Logger
import kotlin.io.copyTo
import kotlin.io.use
import kotlin.math.max

/**
 * 2048 × 1024 × 1024 bytes is 2 GiB; the Long literal keeps the product from overflowing Int,
 * where it would be 2^31.
 */
private const val MAX_LOG_SIZE_IN_BYTES: Long = 2048L * 1024 * 1024

class RemoteLogCollectionStep(
  private val environmentId: DevEnvironmentId,
  private val remoteChannelId: RemoteChannelId?,
  private val logsCollectorService: LogsCollectorService,
  private val environmentDescriptorManager: EnvironmentDescriptorManager,
  private val fileSystem: FileSystem,
  private val fileUtils: FileUtils,
) : LogCollectionStep {
  override val title: LocalizableString = trl("Collecting remote Toolbox Agent logs")

  override suspend fun isApplicable(): Boolean {
    return environmentDescriptorManager.withEnvironmentDescriptor { it.tools.allowLogCollection }
  }

  override suspend fun collect(progress: MutableStateFlow<Float>): Path? {
    val tempDirectory = fileUtils.createTempDirectory("tbx-remote-logs").toOkioPath()

    val tempFile = tempDirectory.resolve("Host.zip")

    try {
      Logger.info("Collecting remote logs for $environmentId")
      val logContents = logsCollectorService.collectLogs(remoteChannelId, true)


      fileSystem.sink(tempFile).buffer().use { sink ->
        with(DtoMappers) {
          // Failures from check and error here are caught below, so an unknown or oversized
          // archive ends in null rather than an exception.
          logContents.withMimeAndInputStream { _: String, totalSize: Long?, remoteLogZipStream: InputStream ->
            check(totalSize != null) { "Refusing to download logs with no total size" }

            if (totalSize > MAX_LOG_SIZE_IN_BYTES) {
              error("Refusing to download logs larger than ${MAX_LOG_SIZE_IN_BYTES * 1.0 / 1024 / 1024}MB. Got ${totalSize * 1.0 / 1024 / 1024}MB")
            }

            // One notification per 1% of the archive: 10,000,000 bytes gives one every 100,000
            // bytes, while anything under 100 bytes would give 0 and is clamped to 1.
            val notifyEachNBytes = max(totalSize / 100, 1L)
            val wrappedStream = ProgressInputStream(
              inputStream = remoteLogZipStream,
              progressNotificationStep = notifyEachNBytes,
              progressNotifier = {
                progress.value = it.toFloat() / totalSize
              }
            )

            wrappedStream.copyTo(sink.outputStream())
          }
        }
      }

      // The directory holding Host.zip is returned, not the file itself.
      return tempDirectory
    } catch (ex: Exception) {
      // Propagate cancellation only when the calling coroutine itself is no longer active
      if (ex is CancellationException) {
        // A cancellation while this coroutine is still active is handled like any other failure.
        if (!currentCoroutineContext().isActive) {
          throw ex
        }
      }

      Logger.warn(ex, "Failed to collect remote logs for $environmentId")

      fileUtils.asyncDelete(tempDirectory.toNioPath())
      return null
    }
  }
}
