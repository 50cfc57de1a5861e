/*
 * Watches the shared error channel and turns logged errors into exception reports. On construction
 * a coroutine drains whatever errors are waiting into one bounded batch, then handles that batch.
 * The settings and the UI modal state decide whether the batch is submitted without asking,
 * offered to the user through a snackbar, or discarded. Submitted report ids become view links,
 * and a second snackbar can open the first of them.
 */
package com.jetbrains.toolbox.ea

import com.jetbrains.app.logger.LoggedError
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.entry.ErrorCollectingWriter
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import java.net.URI
import java.util.ArrayDeque
import java.util.Deque

/**
 * Collects logged errors and submits them as exception reports, asking the user via a snackbar
 * unless automatic submission is enabled.
 */
internal class ExceptionReporter(
    private val exceptionSubmitter: ExceptionSubmitter,
    private val snackbarManager: SnackbarManager,
    private val settings: StateFlow<SelfSettings>,
    private val urlHandler: UrlHandler,
    private val coroutineScope: CoroutineScope = GlobalScope,
    private val viewUrlBase: String = "https://ea.jetbrains.com/browser/ea_reports/",
    private val uiGlobalState: UIGlobalState
) {
    init {
        // Runs for the lifetime of the scope; the loop ends only when the channel closes.
        coroutineScope.launch {
            handleLoggedErrors()
        }
    }

    private suspend fun handleLoggedErrors() {
        // Find the producer channel for exceptions...
        val errorQueue: ReceiveChannel<ExceptionData>? = ErrorCollectingWriter.findErrorQueue()
        // Without a queue nothing is ever reported, so the coroutine simply ends.
        if (errorQueue == null) {
            Logger.error("Cannot find error queue, not sending errors to EA")
            return
        }

        val maxExceptionsToReport = 64
        val unhandledExceptions = ArrayDeque<ExceptionData>()

        // Each suspending receive wakes on one error. The loop below then pulls in any others
        // already buffered, so a burst arrives as one batch rather than one snackbar per error.
        for (exception in errorQueue) {
            queueForSending(unhandledExceptions, maxExceptionsToReport, exception)

            // Gather the exceptions already waiting in the queue
            var queueClosed = false
            while (!queueClosed) {
                // tryReceive fails both when the channel is empty and when it is closed, so either
                // one ends the drain.
                val additionalException = errorQueue.tryReceive()
                if (additionalException.isSuccess) {
                    queueForSending(unhandledExceptions, maxExceptionsToReport, additionalException.getOrThrow())
                } else {
                    queueClosed = true
                }
            }

            handle(unhandledExceptions)
        }
    }

    private suspend fun handle(exceptions: Deque<ExceptionData>) {
        val submitAutomatically = settings.value.advanced.submitExceptionsAutomatically
        val errorDialogShown = uiGlobalState.state.value is UIModalState.UnhandledError
        // When an error dialog is already showing and auto-submit is off, submit is false. The
        // batch is then cleared without asking.
        val submit = if (!submitAutomatically && !errorDialogShown) {
            val dismissAction = snackbarManager.exceptionOccurred(exceptions.first().representativeExceptionType(), exceptions.size)
            when (snackbarManager.showSnackbar(dismissAction)) {
                SnackbarResult.PrimaryAction, SnackbarResult.ActionPerformed -> true
                SnackbarResult.SecondaryAction, SnackbarResult.Dismissed -> false
                // No reaction: keep the queued exceptions
                SnackbarResult.NoAction, null -> return
            }
        } else {
            submitAutomatically
        }
        if (submit) {
            submit(exceptions, submitAutomatically)
        }
        exceptions.clear()
    }

    private suspend fun submit(exceptions: Collection<ExceptionData>, submitAutomatically: Boolean) {
        // Automatically submitted reports are sanitized and are not announced with a snackbar.
        val submittedExceptionIds = exceptions.mapNotNull {
            exceptionSubmitter.submit(if (submitAutomatically) it.sanitize() else it)
        }
        val submittedExceptions = submittedExceptionIds.map { URI("$viewUrlBase$it") }
        if (submittedExceptions.any()) {
            Logger.info("Submitted reports ${submittedExceptions.joinToString()}")

            if (!submitAutomatically) {
                // Launched separately so the receive loop does not wait for the user to answer
                // this snackbar.
                coroutineScope.launch {
                    val showedLinkAction = snackbarManager.exceptionSubmitted(submittedExceptions.size)
                    when (snackbarManager.showSnackbar(showedLinkAction)) {
                        SnackbarResult.PrimaryAction -> urlHandler.openUrl(submittedExceptions.first().toString())
                        else -> Unit
                    }
                }
            }
        }
    }

    private fun ExceptionData.representativeExceptionType(): String {
        // A LoggedError only wraps the real failure, so its cause's class name is shown instead
        // when present.
        return if (className == LoggedError::class.qualifiedName) {
            cause?.className ?: className
        } else {
            className
        }
    }

    private fun queueForSending(
        unhandledExceptions: ArrayDeque<ExceptionData>,
        maxExceptionsToReport: Int,
        exception: ExceptionData
    ) {
        // Drops the oldest error first. With 64 queued, a new arrival removes the first, leaving
        // 63, and the append restores 64.
        if (unhandledExceptions.size >= maxExceptionsToReport) {
            val dropped = unhandledExceptions.removeFirst()
            Logger.warn("Dropping ${dropped.representativeExceptionType()}: ${dropped.message}")
        }

        val warningLimit = maxExceptionsToReport - 1
        check(unhandledExceptions.size <= warningLimit) { "Queue size should be <= $warningLimit" }

        unhandledExceptions.addLast(exception)

        check(unhandledExceptions.size <= maxExceptionsToReport) { "Queue size should be <= $maxExceptionsToReport" }
    }
}
