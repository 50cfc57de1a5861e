/*
 * Bundles a tool's logs and, when a process id is given, a jstack thread dump into a timestamped
 * zip, uploads it, and returns the URL as a string. collectAndUploadDiagnosticData drives the flow
 * through one temporary directory. It passes that directory to collectThreadDump so the dump lands
 * beside the archive, then calls compress. The finally block deletes the directory whatever the
 * outcome. Errors are logged and turned into null, while cancellation is rethrown.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import com.intellij.util.io.Compressor
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.interop.JStackThreadDumper
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.model.ChannelId

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlin.coroutines.cancellation.CancellationException
import kotlin.io.path.name
import kotlin.jvm.optionals.getOrNull

import okio.Path
import okio.Path.Companion.toOkioPath

import org.tinylog.kotlin.Logger

class DiagnosticDataService(
  private val toolSettingsManager: ToolSettingsManager,
  private val fileUtils: FileUtils,
  private val uploadFileService: UploadFileService,
) {
  
  /**
   * Returns the path of the logs, which should be collected and archived
   */
  suspend fun getLogsPath(channelId: ChannelId) = toolSettingsManager.getLogs(channelId)

  /**
   * Collects diagnostic data, archives it and uploads the archive to the server.
   *
   * @return the URL of the uploaded archive if successful, null otherwise
   */
  @Suppress("TooGenericExceptionCaught")
  suspend fun collectAndUploadDiagnosticData(channelId: ChannelId, pid: Pid?): String? {
    val tempDir: Path = fileUtils.createTempDirectory("toolbox-tool-problem-report").toOkioPath()
    
    try {
      val archive = tempDir / "diagnostic-data-${getTimestamp()}.zip"

      val path = getLogsPath(channelId)


      // With no pid, no dump is taken, and a failed dump also yields null, so the archive can
      // still hold only logs.
      val output = pid?.let { collectThreadDump(it, tempDir) }

      // The return inside onFailure exits the whole function with null, and the finally block
      // still deletes tempDir.
      compress(archive, path, output).onFailure {
        Logger.error(it, "Failed to compress diagnostic data")
        return null
      }

      val url = uploadFileService.uploadFile(archive)
      return url.toString()
    }
    catch (e: CancellationException) {
      // Rethrown so that coroutine cancellation is not swallowed by the generic catch below.
      throw e
    }
    catch (e: Exception) {
      Logger.error(e, "Failed to collect diagnostic data")
      return null
    }
    finally {
      fileUtils.asyncDelete(tempDir.toNioPath())
    }
  }

  suspend fun collectThreadDump(
    pid: Pid,
    outputDir: Path? = null,
  ): Path? {
    val process = ProcessHandle.of(pid.value).getOrNull() ?: run {
      Logger.warn("Process handle not found for PID: $pid")
      return null
    }

    // A directory created here is the caller's once a dump is in it; a failed dump deletes it.
    val output = outputDir
                 ?: fileUtils.createTempDirectory("toolbox-freeze-${getTimestamp()}").toOkioPath()

    val targetFileName = "threadDump-${getTimestamp()}-jstack"
    val targetFile = output / targetFileName
    val dumpProcessResult = JStackThreadDumper.create(fileUtils)
      ?.withOutputDir(output)
      ?.withNameGenerator { targetFileName }
      ?.collectThreadDumps(process)
      ?: Result.failure(IllegalStateException("JStackThreadDumper is not initialized"))
    if (dumpProcessResult.isFailure) {
      Logger.error(dumpProcessResult.exceptionOrNull()!!, "Failed to collect thread dump")
      if (outputDir == null) fileUtils.asyncDelete(output.toNioPath())
      return null
    }
    // The path is built from the same name that was handed to withNameGenerator, so it names the
    // file the dumper wrote.
    return targetFile
  }

  private fun compress(destination: Path, logs: Path?, threadDump: Path?): Result<Unit> {
    // Fails only when both inputs are null, for example when there is no logs path and no dump.
    if (logs == null && threadDump == null) return Result.failure(IllegalArgumentException("No diagnostics data specified"))
    Compressor.Zip(destination.toNioPath()).use {
      // The log directory goes under "logs" and the dump under "freeze-info", keeping its own file
      // name.
      logs?.toNioPath()?.let { logsPath -> it.addDirectory("logs", logsPath) }
      threadDump?.toNioPath()?.let { dumpPath -> it.addFile("freeze-info/${dumpPath.name}", dumpPath) }
    }
    return Result.success(Unit)
  }

  /**
   * The timestamp has one-second resolution, so calls within the same second produce the same
   * string.
   */
  private fun getTimestamp() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
}
