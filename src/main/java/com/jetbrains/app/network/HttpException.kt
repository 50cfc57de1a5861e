package com.jetbrains.app.network

/** An HTTP request that failed: no answer, or an error status. */
class HttpException(message: String, cause: Throwable? = null) : Exception(message, cause)
