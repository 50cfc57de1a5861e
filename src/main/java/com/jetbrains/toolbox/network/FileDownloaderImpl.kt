/*
 * Downloads a URL into a file path and reports each outcome to a list of metrics reporters. A
 * mutex-guarded map lets concurrent requests for the same target path wait for the download
 * already running instead of writing the file twice. Before downloading, the code learns the
 * expected length either from the caller or from a HEAD request, and reuses the file when its size
 * already matches. Otherwise it runs up to 20 GET attempts, resuming from the bytes already on
 * disk when ranging is enabled. Timing of every HEAD and GET call is reported separately from the
 * final result.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.awaitFinish
import com.jetbrains.toolbox.network.reporter.FileDownloaderMetricsReporter
import java.io.InterruptedIOException
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * Shares one instance across callers, because the deduplication map only sees downloads started
 * through the same object.
 */
class FileDownloaderImpl(
  private val downloadManager: DownloadManager,
  private val fileSystem: FileSystem,
  private val coroutineScope: CoroutineScope,
  private val reporters: List<FileDownloaderMetricsReporter>,
  private val timeSource: TimeSource = TimeSource.Monotonic,
) : FileDownloader {
  /**
   * Guards every read and write of activeDownloads, since callers may run on different threads.
   */
  private val lock = Mutex()
  /**
   * Maps a target path to the progress of the download that owns it; only the caller that inserted
   * an entry removes it.
   */
  private val activeDownloads = mutableMapOf<Path, ActionProgress>()

  /**
   * Every result that performDownload returns reaches all reporters. Exceptions skip reporting and
   * propagate.
   */
  override suspend fun getFile(url: String, targetFile: Path, exactSize: Long, progress: ActionProgress, eTag: String?, noCache: Boolean, useRanging: Boolean): DownloadResult {
    val downloadResult = performDownload(url, targetFile, exactSize, progress, eTag, noCache, useRanging)
    reporters.forEach { it.logDownloadResult(downloadResult) }
    return downloadResult
  }

  private suspend fun performDownload(url: String, targetFile: Path, exactSize: Long, progress: ActionProgress, eTag: String?, noCache: Boolean, useRanging: Boolean): DownloadResult {
    // putIfAbsent returns null for the first caller, which becomes the owner, and returns the
    // owner's progress for later callers.
    val progressAction = lock.withLock {
      activeDownloads.putIfAbsent(targetFile, progress)
    }
    // A waiting caller never registers its own progress, so the finally block leaves the owner's
    // entry alone.
    if (progressAction != null) {
      Logger.debug("File from $url that will be stored under $targetFile already exists in download list. Waiting for already started download.")
      progressAction.awaitFinish()
      if (progressAction.state.value?.isCanceled == true) {
        return DownloadResult.Failed("Cancelled")
      }
      // When the size is known and the owner left a matching file, execution continues and the
      // reuse branch below returns it without any network call.
      if (exactSize >= 0) {
        val actualSize = fileSystem.metadataOrNull(targetFile)?.size
        if (actualSize != exactSize) {
          // the other download did not leave a file of the expected size
          return DownloadResult.Failed("Cancelled")
        }
      }
    }
    try {
      // A HEAD request is only sent when the caller passes a negative exactSize, meaning the size
      // is unknown.
      val fileLength = if (exactSize >= 0) {
        HeadResult.Ok(exactSize)
      }
      else {
        val getRequestBuilder = currentCoroutineContext().getSession().createNewRequest(url, eTag = eTag)
        val headRequest = getRequestBuilder.head()
        tryHeadRequest(headRequest)
      }
      // NotModified is only honoured when the caller sent an ETag. Without one, execution falls
      // through to a full GET.
      if (fileLength is HeadResult.NotModified && eTag != null) {
        return DownloadResult.NotModified
      }

      // The bytes already on disk decide between reuse and download. For example, with exactSize
      // 1000 and a 1000-byte file, the else branch returns the file without a GET.
      val resumePosition = fileSystem.metadataOrNull(targetFile)?.size ?: 0L

      // A HEAD that failed or redirected, or a Content-Length of -1, always forces a download,
      // because -1 never equals a file size.
      if (fileLength !is HeadResult.Ok || fileLength.contentLength != resumePosition) {
        // Moves progress forward to cover bytes already present, so a resumed download does not
        // count them again.
        if (resumePosition > progress.currentStep) {
          progress.advance(resumePosition - progress.currentStep)
        }
        progress.totalSteps(exactSize)
        val getRequestBuilder = currentCoroutineContext().getSession().createNewRequest(url, eTag = eTag, bypassCache = noCache)
        val getRequest = getRequestBuilder.get()

        val attemptsCount = 20

        // Delays grow by one second per attempt, 1+2+…+19 = 190 seconds at most, before the
        // twentieth attempt.
        for (i in 1..attemptsCount) {
          Logger.trace("Download attempt #$i for $url")
          if (progress.state.value?.isCanceled == true) {
            return DownloadResult.Cancelled
          }
          // With ranging enabled, each retry restarts at the current file length, so partial
          // writes from a failed attempt are kept. Otherwise the file is rewritten from byte 0.
          val fromByte = if (useRanging) {
            fileSystem.metadataOrNull(targetFile)?.size ?: 0L
          }
          else {
            0L
          }
          val getFromOffsetResult = getFromOffset(getRequest, fromByte, targetFile, exactSize, progress, eTag)
          val result = if (getFromOffsetResult is DownloadResult.Failed) {
            "${getFromOffsetResult::class.java.name}:${getFromOffsetResult.code}"
          }
          else if (getFromOffsetResult is DownloadResult.NotConnected) {
            "$getFromOffsetResult"
          }
          else {
            "${getFromOffsetResult::class.java.name}"
          }
          Logger.trace("Download attempt #$i for $url finished with result $result")
          when (getFromOffsetResult) {
            is DownloadResult.Failed -> {
              // These status codes are returned at once rather than retried.
              if (getFromOffsetResult.code in listOf(401, 403, 404, 416, 451)) {
                // no chance it will be a temporary error
                return getFromOffsetResult
              }
              if (i == attemptsCount) {
                Logger.info("Download attempt #$i failed: ${getFromOffsetResult.error}")
                return DownloadResult.Failed("Failed to download $url in $attemptsCount attempts")
              }
              Logger.info("Download attempt #$i failed: ${getFromOffsetResult.error}, retrying...")
              delay(i.seconds)
            }
            is DownloadResult.Downloaded -> break
            else -> return getFromOffsetResult
          }
        }
        // A break only happens on Downloaded, so the reported size is read back from the finished
        // file.
        return DownloadResult.Downloaded(null, null, null, null, null, fileSystem.metadata(targetFile).size ?: 0)
      }
      else {
        Logger.info("File $targetFile will be reused as a cached previous download of $url")
        // The final true flags that the existing file was reused rather than fetched.
        return DownloadResult.Downloaded(null, null, fileLength.etag, null, null, resumePosition, true)
      }
    }
    catch (e: Exception) {
      Logger.trace(e, "Failed to download $url due to exception")
      Logger.warn("Failed to download $url due to exception: ${e.getCollapsedMessages()}. Enable trace to see more details")
      throw e
    }
    finally {
      // Runs even on exceptions, so a failed owner does not leave waiters blocked on a stale map
      // entry.
      lock.withLock {
        if (activeDownloads[targetFile] == progress) {
          activeDownloads.remove(targetFile)
        }
      }
    }
  }

  /**
   * Classifies a HEAD response as Ok, Redirect, NotModified or Error, and records its timing
   * through an event listener on a derived client.
   */
  private suspend fun tryHeadRequest(request: Request.Builder): HeadResult {
    val timing: CallTiming = CallTiming(timeSource)

    val headRequest = request.build()
    val clientWithListener = getHttpClient(currentCoroutineContext()).newBuilder().apply {
      eventListener(TimingEventListener(timing))
    }.build()
    val headCall = clientWithListener.newCall(headRequest)

    val result: HeadResult = try {
      headCall.await().use { response ->
        when {
          // A redirect yields Redirect with no length, which performDownload treats as a reason to
          // GET.
          response.isSuccessful || response.isRedirect -> {
            Logger.trace { "Head #${headRequest.url} finished with response code ${response.code}" }
            if (response.isSuccessful) {
              // -1 when the Content-Length header is missing or not a number
              val contentLengthHeaderValue = response.header("Content-Length")
              val fileLength = contentLengthHeaderValue?.toLongOrNull() ?: -1L
              HeadResult.Ok(fileLength, response.header("ETag"))
            }
            else {
              HeadResult.Redirect
            }
          }
          // 304 comes back only when the request carried an If-None-Match built from the ETag.
          response.code == 304 -> {
            Logger.trace { "Head #${headRequest.url} finished with response code ${response.code}" }
            HeadResult.NotModified
          }
          else       -> {
            Logger.trace { "Head #${headRequest.url} failed with response code ${response.code}. Enable HTTP logs for debugging" }
            HeadResult.Error
          }
        }
      }
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Throwable) {
      Logger.trace(e) { "Head ${headRequest.url} failed with unexpected exception. Enable HTTP logs for debugging" }
      HeadResult.Error
    }

    // Statistics are reported even when the call threw, using whatever timing was collected.
    reporters.forEach {
      it.logHeadRequestStatistics(fusHeadStatistics(headRequest.url, timing))
    }

    return result
  }

  /**
   * Performs one GET attempt from fromByte and appends to, or overwrites, the target. It returns a
   * result instead of throwing, except on coroutine cancellation.
   */
  private suspend fun getFromOffset(initRequest: Request.Builder, fromByte: Long, target: Path, expectedSize: Long, progress: ActionProgress, eTag: String?): DownloadResult {
    // Short-circuits without a request when the file already has all the bytes, or more than
    // expected. With expectedSize 500, fromByte 600 fails and fromByte 500 returns Downloaded.
    if (expectedSize != -1L) {
      if (fromByte > expectedSize) {
        return DownloadResult.Failed("Response is too long: $fromByte received, expected $expectedSize")
      }
      if (fromByte == expectedSize) {
        return DownloadResult.Downloaded(null, null, null, null, null, expectedSize)
      }
    }
    // The builder is reused across attempts, and header() replaces an earlier Range value rather
    // than adding a second one.
    if (fromByte > 0) {
      initRequest.header("Range", "bytes=$fromByte-")
    }

    // Make sure to drop downloads which hang for too long
    val attemptTimeout = timeSource.markNow() + downloadManager.networkDownloadTimeout

    val request = initRequest.build()

    val timing = CallTiming(timeSource)

    val clientWithListener = getHttpClient(currentCoroutineContext()).newBuilder().apply {
      eventListener(TimingEventListener(timing))
    }.build()
    val call = clientWithListener.newCall(request)

    val result: DownloadResult = try {
      call.await().use download@{ response ->
        try {
          val existingMetadata = fileSystem.metadataOrNull(target)
          val result = response.toDownloadResult(existingMetadata?.size, eTag == null)
          when (result) {
            is DownloadResult.Downloaded -> {
              val contentRange = response.header("Content-Range")
              Logger.info("Downloading from ${response.request.url} (offset $fromByte, Content-Range: $contentRange)")
              // background job tied to this call, cancelled once the body has been read
              val lifetime = coroutineScope.launch {
                call.watchCancellation(progress)
              }
              // Okio.buffer().use{} will close the underlying sources and sinks automatically
              try {
              response.body.use { responseBody ->
                if (responseBody == null) {
                  return@download response.toDownloadResult(0L)
                }
                val inputStream = responseBody.source()
                target.parent?.let { fileSystem.createDirectories(it) }
                // An appending sink keeps the bytes already resumed. A plain sink truncates the
                // file for a fresh start.
                val outputStream = (if (fromByte > 0) fileSystem.appendingSink(target) else fileSystem.sink(target)).buffer()

                inputStream.use { source ->
                  outputStream.use { sink ->
                    var endOfStream = false
                    // Reading straight into the sink's own buffer avoids an intermediate copy.
                    val buffer = outputStream.buffer
                    try {
                      // Checks caller cancellation, coroutine cancellation and call cancellation
                      // before each read. The first two cancel the HTTP call themselves.
                      while (true) {
                        if (progress.state.value?.isCanceled == true) {
                          call.cancel()
                          return@download DownloadResult.Cancelled
                        }
                        if (currentCoroutineContext().job.isCancelled) {
                          call.cancel()
                          return@download DownloadResult.Cancelled
                        }
                        if (call.isCanceled()) {
                          return@download if (progress.state.value?.isCanceled == true) {
                            DownloadResult.Cancelled
                          }
                          else {
                            DownloadResult.Failed("Cancelled", response.code)
                          }
                        }
                        // Reads at most 2048 bytes per turn, so cancellation and the deadline are
                        // checked often.
                        val read = source.read(buffer, 2048)
                        // Flushing each chunk keeps the on-disk size equal to the bytes received,
                        // which the next attempt uses as its resume offset.
                        sink.flush()
                        if (read < 0) {
                          endOfStream = true
                          break
                        }
                        progress.advance(read)
                        // Stops reading once the per-attempt deadline passes. The result then
                        // becomes a retryable Timeout rather than a hang.
                        if (attemptTimeout.hasPassedNow()) {
                          break
                        }
                      }
                    }
                    catch (e: InterruptedIOException) {
                      call.cancel()
                      return@download DownloadResult.Failed("Timeout", response.code)
                    }
                    catch (e: Throwable) {
                      call.cancel()
                      return@download DownloadResult.Failed(e.message ?: "Unknown error", response.code)
                    }
                    // Leaving the loop without reaching end of stream only happens through the
                    // deadline break.
                    if (!endOfStream) {
                      call.cancel()
                      // the timeout case
                      return@download DownloadResult.Failed("Timeout", response.code)
                    }
                    // write out all remaining bytes into the file
                    sink.writeAll(inputStream)
                    sink.flush()
                  }
                }
              }
              }
              finally {
                // Stops the watchCancellation job whether the body was read fully, failed or was
                // cancelled.
                lifetime.cancel()
              }
              result
            }
            else                         -> {
              result
            }
          }
        }
        catch (e: Throwable) {
          // Rethrows if this coroutine was cancelled, so cancellation is not turned into a
          // retryable Failed.
          currentCoroutineContext().ensureActive()
          Logger.debug(e, "Unexpected error while reading ${call.request().url}. ${e.message}")
          Logger.info("Unexpected error while reading ${call.request().url}. ${e.message} Enable debug for more details")
          DownloadResult.Failed(e.message ?: "Unknown error", response.code)
        }
      }
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Throwable) {
      // This path covers failures before a response arrived, such as connection errors, so the
      // status code is null.
      currentCoroutineContext().ensureActive()
      Logger.debug(e, "Unexpected error while reading ${call.request().url}")
      Logger.info("Unexpected error while reading ${call.request().url}. ${e.message} Enable debug for more details")
      DownloadResult.Failed(e.message ?: "Unknown error", null)
    }

    // GET timing is reported for every attempt, separately from the single result reported by
    // getFile.
    reporters.forEach {
      it.logGetRequestStatistics(fusGetStatistics(request.url, timing))
    }
    return result
  }
}
