package com.jetbrains.app.daemon.endpoints.runtime.shared

/** A request to the daemon that could not be answered. */
class DaemonRequestException(message: String, cause: Throwable? = null) : Exception(message, cause)
