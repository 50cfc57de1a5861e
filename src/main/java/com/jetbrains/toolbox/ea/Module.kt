package com.jetbrains.toolbox.ea

import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.GzipSink
import okio.buffer
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

/** Sends one exception report and returns the id the report server gave it, or null when it was not taken. */
interface ExceptionSubmitter {
    suspend fun submit(exception: ExceptionData): Int?
}

/** Keeps reports on this machine: each is only logged, and none gets an id. */
internal class DummyExceptionSubmitter : ExceptionSubmitter {
    override suspend fun submit(exception: ExceptionData): Int? {
        Logger.info("Exception report not submitted: ${exception.stackTraceToString().lineSequence().firstOrNull()}")
        return null
    }
}

/** [body] gzip-compressed on the way out; its length is unknown in advance. */
class GzippedRequestBody(private val body: RequestBody) : RequestBody() {
    override fun contentType(): MediaType? = body.contentType()
    override fun contentLength(): Long = -1
    override fun writeTo(sink: BufferedSink) {
        GzipSink(sink).buffer().use { body.writeTo(it) }
    }
}

private fun Module.exceptionReporter() {
    single<CoroutineExceptionHandler> { CoroutineExceptionReporter() }
    single(createdAtStart = true) {
        ExceptionReporter(
            exceptionSubmitter = get(),
            snackbarManager = get(),
            settings = get<SettingsManager>().settings,
            urlHandler = get(),
            coroutineScope = get<CoroutineScope>(),
            uiGlobalState = get(),
        )
    }
}

/** Exception reports go to the report server. */
val eaModule = module {
    single<ExceptionSubmitter> { ExceptionSubmitterImpl(get<String>(named("deviceId")), get(), get(), get()) }
    exceptionReporter()
}

/** Exception reports are collected and offered as usual, but not sent. */
val eaModuleWithDummySubmitter = module {
    single<ExceptionSubmitter> { DummyExceptionSubmitter() }
    exceptionReporter()
}
