package com.jetbrains.toolbox.common

import com.jetbrains.toolbox.gateway.error.EnvironmentError
import kotlin.coroutines.cancellation.CancellationException

/** Errors a handler must not swallow: cancellation and errors of the JVM itself (out of memory and the like). */
fun isFatal(t: Throwable): Boolean = t is CancellationException || t is VirtualMachineError || t is ThreadDeath || t is LinkageError

@JvmName("isFatalThrowable") fun Throwable.isFatal(): Boolean = isFatal(this)

/** Runs [block]; an [EnvironmentError] it throws goes to [handler], anything else goes on up. */
inline fun withHandler(handler: (EnvironmentError) -> Unit, block: () -> Unit) {
    try {
        block()
    } catch (e: EnvironmentError) {
        handler(e)
    }
}
