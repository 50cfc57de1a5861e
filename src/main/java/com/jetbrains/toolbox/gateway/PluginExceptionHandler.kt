/*
 * Forwards uncaught coroutine exceptions, together with their context, to the plugin's service
 * locator.
 */
package com.jetbrains.toolbox.gateway

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Keyed by CoroutineExceptionHandler, so adding it to a coroutine context replaces any other
 * exception handler already there.
 */
internal class PluginExceptionHandler(
    private val locator: PluginServiceLocator,
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        locator.handlePluginException(context, exception)
    }
}
