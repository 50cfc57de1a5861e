package com.jetbrains.toolbox.desktop.threading

import java.awt.EventQueue
import java.awt.GraphicsEnvironment
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * True when there is no display to draw on (a server, a test run without X).
 */
fun isEnvironmentHeadless(): Boolean = GraphicsEnvironment.isHeadless()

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

/**
 * Keeps the AWT event queue alive while the program has no window open (only its tray icon), so
 * that AWT does not shut itself down; stops with [coroutineScope].
 */
fun keepEventQueue(coroutineScope: CoroutineScope) {
    coroutineScope.launch(Dispatchers.Default) {
        while (isActive) {
            EventQueue.invokeLater {}
            delay(500.milliseconds)
        }
    }
}
