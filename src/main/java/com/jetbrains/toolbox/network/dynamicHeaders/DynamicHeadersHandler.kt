/*
 * Runs a user-configured script in the background to produce custom HTTP headers, caches them with
 * their expiry, and supplies fresh ones when a server response signals that they were rejected. A
 * coroutine launched at construction reruns the script whenever the configured path changes or a
 * forced refresh is emitted. It stores each outcome in a state flow and then sleeps until shortly
 * before expiry. Outgoing requests read that cache through customHeaders. customize inspects
 * responses for a configured header, forces a refresh under a mutex, and returns a rebuilt request
 * carrying the new headers.
 */
package com.jetbrains.toolbox.network.dynamicHeaders

import com.jetbrains.toolbox.network.ContinueProcessing
import com.jetbrains.toolbox.network.CustomHeaderContributor
import com.jetbrains.toolbox.network.CustomHeaderSource
import com.jetbrains.toolbox.network.CustomizationResult
import com.jetbrains.toolbox.network.InterruptFurtherProcessing
import com.jetbrains.toolbox.network.UnauthorizedResponseAuthInterceptorCustomizer
import com.jetbrains.toolbox.network.util.redact
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import okhttp3.Response
import org.tinylog.kotlin.Logger
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * scriptExecutor receives the configured path. scriptTimeout bounds each script run and also each
 * wait for a forced refresh to land in the cache.
 */
class DynamicHeadersHandler(
  private val settingsManager: SettingsManager,
  private val clock: Clock,
  coroutineScope: CoroutineScope,
  private val scriptExecutor: suspend (String) -> Result<DynamicHeadersScriptDto>,
  private val scriptTimeout: Duration = 5.minutes,
) : CustomHeaderContributor, UnauthorizedResponseAuthInterceptorCustomizer {

  /**
   * Holds the latest generated headers. It is empty before the first run, when no path is set, and
   * after a failed run.
   */
  private val _cachedHeaders = MutableStateFlow(DynamicCustomHeaders.empty())
  /**
   * Has no replay or buffer, so an emit only reaches the collector that is subscribed at that
   * moment.
   */
  private val forceRefreshTrigger = MutableSharedFlow<Unit>()
  /**
   * Subtracted from the expiry so that headers are replaced 10 seconds before they lapse.
   */
  private val cacheOffset = 10.seconds

  /**
   * Serializes forced refreshes so that concurrent rejected responses trigger one script run
   * instead of one each.
   */
  private val lock = Mutex()

  val cachedHeaders = _cachedHeaders.asStateFlow()

  init {
    // onStart emits once so that combine produces a value as soon as settings arrive.
    // collectLatest cancels the running loop, including its delay or awaitCancellation, on a new
    // path or a forced refresh, which also resets the attempt counter.
    coroutineScope.launch {
      combine(
          settingsManager.settings.map { it.advanced.dynamicCustomHeadersGeneratorPath }.distinctUntilChanged(),
          forceRefreshTrigger.onStart { emit(Unit) }
      ) { advancedSettings, _ ->
        advancedSettings
      }.collectLatest{ executablePath ->
        Logger.debug("Dynamic custom header generator script triggered for ${executablePath}")
        var remaingAttempts = 3

        var result: Result<DynamicHeadersScriptDto>? = null
        while (currentCoroutineContext().isActive) {
          // With no path, or after three consecutive failures, this clears the cache and parks
          // until the next trigger cancels the block.
          if (executablePath == null || remaingAttempts <= 0) {
            Logger.debug("Dynamic custom header generator path is not set. Skipping.")
            _cachedHeaders.value = DynamicCustomHeaders.empty()
            awaitCancellation()
          }

          Logger.debug("Executing dynamic custom header generator")

          result = executeScriptWithTimeout(executablePath)

          // issuedAt records the local time of this run, while exp comes from the script.
          _cachedHeaders.value = result.map { scriptResult ->
            DynamicCustomHeaders(
              headers = scriptResult.headers.map { dynamicHeaderDto ->
                DynamicCustomHeader(
                  name = dynamicHeaderDto.name,
                  value = dynamicHeaderDto.value,
                )
              },
              exp = scriptResult.exp,
              issuedAt = clock.now(),
            )
          }.getOrElse { DynamicCustomHeaders.empty() }

          // For failures, the first waits 30s (remaining 2), the second 60s (remaining 1) and the
          // third 90s (remaining 0), after which the loop parks. On success, an exp 10 minutes
          // ahead gives 9m50s. An exp already in the past goes negative and is raised to 30s.
          val nextRefresh =
            //in case of failure, we don't want to hammer the script
            // each retry waits 30 seconds longer than the previous one, for at most 3 attempts
            if (result.exceptionOrNull() != null) {
              remaingAttempts--
              30.seconds * (3 - remaingAttempts)
            } else {
              remaingAttempts = 3
              (result.getOrThrow().exp - clock.now() - cacheOffset)
            }.coerceAtLeast(30.seconds)

          Logger.debug("Next refresh in $nextRefresh")
          delay(nextRefresh)
        }
      }
    }
  }

  override val source: CustomHeaderSource = CustomHeaderSource.DYNAMIC_USER_DEFINED

  override fun customHeaders(): Map<String, String> {
    return _cachedHeaders.value.headers.associate { it.name to it.value }
  }

  override suspend fun customize(
    response: Response,
    request: Request,
  ): CustomizationResult {
    // Any missing piece of configuration or response header leaves the response to the other
    // customizers.
    val configuredErrorHeader = getUnauthorizedHeaderNameAndValue() ?: return ContinueProcessing

    Logger.debug("Unauthorized response header is configured")

    val configuredErrorHeaderName = configuredErrorHeader.first ?: return ContinueProcessing

    Logger.debug("Error header $configuredErrorHeaderName present in the configuration")

    val errorHeaderValue = response.header(configuredErrorHeaderName)

    if (errorHeaderValue == null) {
      Logger.debug("Error header $configuredErrorHeaderName not present in the response")
      return ContinueProcessing
    }

    val configuredErrorHeaderValue = configuredErrorHeader.second

    // A null configured value means any value of the header counts as a match.
    if(configuredErrorHeaderValue != null && errorHeaderValue != configuredErrorHeaderValue) {
      Logger.debug("Error header $configuredErrorHeaderName present in the response, but with different value than configured. Expected: $configuredErrorHeaderValue, actual: $errorHeaderValue")
      return ContinueProcessing
    }

    Logger.info("Error header $configuredErrorHeaderName present in the response, cleaning cache and retriggering custom headers generation")

    val requestBuilder = request.newBuilder()

    val forcefullyRefreshedHeaders = getForcefullyRefreshedHeaders()

    // Removes every generated name first, so the new values replace stale ones instead of being
    // appended to them. addHeader then keeps repeated names from the script.
    forcefullyRefreshedHeaders.headers.map { it.name }.toSet().forEach { headerName ->
      requestBuilder.removeHeader(headerName)
    }

    forcefullyRefreshedHeaders.headers.forEach { headerNameAndValue ->
      requestBuilder.addHeader(headerNameAndValue.name, headerNameAndValue.value)
    }

    return InterruptFurtherProcessing(requestBuilder.build())
  }

  /**
   * Reads the current settings snapshot on every call, so configuration changes apply to the next
   * response.
   */
  fun getUnauthorizedHeaderNameAndValue(): Pair<String, String?>? {
    val headerName = settingsManager.settings.value.advanced.dynamicCustomHeadersUnauthorizedResponseHeader ?: return null
    return headerName to settingsManager.settings.value.advanced.dynamicCustomHeadersUnauthorizedResponseHeaderValue
  }

  private suspend fun getForcefullyRefreshedHeaders(): DynamicCustomHeaders {
    // The snapshot is taken before the lock. If the cache differs once the lock is held, another
    // caller has already refreshed it, and that value is reused.
    val currentCacheValue = _cachedHeaders.value

    lock.withLock {
      if(currentCacheValue != _cachedHeaders.value) {
        Logger.debug("Other worker refreshed headers in the meantime.")
      }
      else {
        // This restarts the collector loop, then waits until the cache changes. On timeout,
        // whatever is cached at that point is returned.
        forceRefreshTrigger.emit(Unit)

        val newValue = withTimeoutOrNull(scriptTimeout) {
          _cachedHeaders.first { it != currentCacheValue }
        }

        if (newValue == null) {
          Logger.warn("Forceful refresh timed out after $scriptTimeout")
        }
      }
    }
    return _cachedHeaders.value
  }

  private suspend fun executeScriptWithTimeout(executablePath: String): Result<DynamicHeadersScriptDto> {
    // A timeout becomes a failure Result, so the loop counts it as a failed attempt and backs off.
    return withTimeoutOrNull(scriptTimeout) {
      scriptExecutor(executablePath).also { result ->
        if (result.isSuccess) {
          val headersCount = result.getOrNull()?.headers?.size
          // Header values are redacted before logging.
          val headersLog = result.getOrNull()?.headers?.joinToString("\n") {
            "${it.name}: ${it.value.redact()}"
          }
          Logger.debug("""
          Dynamic custom header generator returned $headersCount headers
          Headers:
          $headersLog
        """)
        }
      }

    } ?: Result.failure(RuntimeException("Dynamic custom header generator timed out after $scriptTimeout").also {
      Logger.error(it.message!!)
    })
  }

}
