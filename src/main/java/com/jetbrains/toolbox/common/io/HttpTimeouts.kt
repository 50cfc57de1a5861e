package com.jetbrains.toolbox.common.io

import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import okhttp3.OkHttpClient

/** Timeouts of an HTTP client given as [Duration]s; zero means no limit. */
fun OkHttpClient.Builder.callTimeout(timeout: Duration): OkHttpClient.Builder =
    callTimeout(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)

fun OkHttpClient.Builder.connectTimeout(timeout: Duration): OkHttpClient.Builder =
    connectTimeout(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)

fun OkHttpClient.Builder.readTimeout(timeout: Duration): OkHttpClient.Builder =
    readTimeout(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
