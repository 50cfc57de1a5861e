package com.jetbrains.toolbox

/** A failure with a message meant for the user (launching, installing); screens show [message]. */
class ResultException(message: String, cause: Throwable? = null) : Exception(message, cause)

fun errorResult(message: String, cause: Throwable? = null): Nothing = throw ResultException(message, cause)
