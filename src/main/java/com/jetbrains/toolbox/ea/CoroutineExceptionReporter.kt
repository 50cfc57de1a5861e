/*
 * Logs exceptions that escape coroutines, together with the coroutine's name, as a context element
 * stored under the CoroutineExceptionHandler key.
 */
package com.jetbrains.toolbox.ea

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import org.tinylog.kotlin.Logger

class CoroutineExceptionReporter : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Without a CoroutineName in the context this is null, and the message then shows 'null'.
        val name = context[CoroutineName]
        Logger.error(exception, "Unhandled exception in '${name?.name}'")
    }
}
