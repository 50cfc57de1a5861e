package com.jetbrains.toolbox.desktop.threading

import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers

/**
 * The primordial dispatcher, for callers that read it through its getter's name.
 */
fun Dispatchers.getPrimordial(): PrimordialMainDispatcher = Primordial

/**
 * Runs [block] now when already on the primordial (AppKit) thread, else queues it there.
 */
fun invokeLaterIfNeeded(block: () -> Unit) {
    if (Thread.currentThread().name == "AppKit Thread") block()
    else Dispatchers.Primordial.dispatch(EmptyCoroutineContext, Runnable(block))
}
