package com.jetbrains.toolbox.network

import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response
import okio.Path

/**
 * HTTP for the program: each session carries a client set up with the user's proxy, trusted
 * certificates and custom headers.
 */
interface BasicDownloadManager {
    /** Where downloaded files are kept until they are used. */
    val downloadDirectory: Path

    val fileDownloader: FileDownloader

    /** How long one download attempt may take before it is dropped. */
    val networkDownloadTimeout: Duration

    fun createSession(): DownloadSession

    /** Runs [request] with the session of the current coroutine, or a new one. */
    suspend fun execute(request: Request): Response
}

/** The download manager whose sessions also sign requests in with the user's accounts. */
interface DownloadManager : BasicDownloadManager

/** Runs [block] with a new session of this manager in its coroutine context. */
suspend fun <T> BasicDownloadManager.withSession(block: suspend CoroutineScope.() -> T): T =
    withContext(createSession(), block)

/** The session of the current coroutine; throws when the code runs outside one. */
val CoroutineContext.session: DownloadSession
    get() = this[DownloadSession] ?: error("No download session in the coroutine context")

@JvmName("sessionOf")
fun CoroutineContext.getSession(): DownloadSession = session

internal fun getHttpClient(context: CoroutineContext) = context.session.httpClient
