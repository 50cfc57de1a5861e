/*
 * Runs coroutine blocks on the main thread by wrapping each block in a JNA callback and passing it
 * to the native queueOnMainThread on Windows and macOS. On Linux it logs and hands the block to
 * Dispatchers.Default. Each wrapper stays in a concurrent set from creation until it has run, so
 * it remains reachable while only native code refers to it.
 */
package com.jetbrains.toolbox.desktop.threading

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.macos.MacosInteropLibrary
import com.jetbrains.toolbox.win32.Win32InteropLibrary
import com.sun.jna.Callback
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import org.tinylog.kotlin.Logger

class PrimordialMainDispatcher : MainCoroutineDispatcher() {
    /**
     * Asking for immediate throws, so callers must go through dispatch.
     */
    override val immediate: MainCoroutineDispatcher get() = throw UnsupportedOperationException()

    // Keeps native callbacks reachable until they have run.
    private val callbacks = ConcurrentHashMap.newKeySet<Callback>()

    private fun createAndRegisterCallback(block: Runnable): Callback {
        val callback = object : QueueOnMainThreadCallback {
            override fun callback() {
                try {
                    block.run()
                } finally {
                    // The removal is in finally, so a block that throws still releases its
                    // callback.
                    callbacks.remove(this)
                }
            }
        }
        callbacks.add(callback)
        return callback
    }

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        when (Os.current) {
            Os.Windows -> Win32InteropLibrary.instance.queueOnMainThread(createAndRegisterCallback(block))
            Os.Linux -> {
                Logger.debug("Running on primordial main thread is not supported on ${Os.current} OS. Coroutine will run in Default pool")
                Dispatchers.Default.dispatch(context, block)
            }

            Os.Mac -> MacosInteropLibrary.instance.queueOnMainThread(createAndRegisterCallback(block))
        }
    }
}
