/*
 * Coordinates application shutdown: callers register suspend hooks, and exit cancels the root
 * scope, runs the registered hooks concurrently, and ends the process once all hooks finish or a
 * one-second timer fires, whichever comes first. triggerExit lets non-suspending callers start
 * this by launching exit in the injected coroutineScope. Hooks live in a concurrent set, so
 * registration and removal may happen from other threads during shutdown.
 */
package com.jetbrains.toolbox

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.selects.select
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.seconds
import org.jetbrains.annotations.TestOnly
import org.tinylog.kotlin.Logger

class ExitTriggerImpl(private val coroutineScope: CoroutineScope, private val appRootScope: CoroutineScope) :
    ExitTrigger {
    private val timeout = 1.seconds
    /**
     * Removal needs the same lambda instance that was registered, and registering one instance
     * twice keeps a single entry.
     */
    private val hooks: ConcurrentHashMap.KeySetView<suspend () -> Unit, Unit> =
        ConcurrentHashMap<suspend () -> Unit, Unit>().keySet(Unit)

    // only test code should use this API
    @TestOnly
    internal var exitOverride: (suspend () -> Nothing)? = null

    override fun beforeExit(block: suspend () -> Unit) {
        hooks.add(block)
    }

    override fun unregisterBeforeExitCallback(callback: suspend () -> Unit) {
        hooks.remove(callback)
    }

    /** Starts shutting down the application.
     *
     * This function will call all registered shutdown hooks and cancel the root application scope. Once the hooks
     * complete (or the timeout expires), the application will fully stop.
     */
    override suspend fun exit(reason: String): Nothing {
        // NonCancellable lets shutdown proceed even when the calling coroutine belongs to an
        // already cancelled scope, such as appRootScope.
        withContext(NonCancellable) {
            Logger.info("Shutting down. Reason: $reason")
            appRootScope.cancel("Shutting down")
            // Whichever job completes first decides the logged reason, so hooks get roughly one
            // second at most.
            select {
                launch {
                    invokeHooks()
                }.onJoin {
                    Logger.info("Exiting because all hooks completed")
                }
                launch {
                    delay(timeout)
                }.onJoin {
                    Logger.info("Exiting due to timeout")
                }
            }

            exitOverride?.let {
                it.invoke()
            } ?: run {
                exitProcess(0)
            }
        }
    }

    override fun triggerExit(reason: String) {
        coroutineScope.launch { exit(reason) }
    }

    private suspend fun invokeHooks() {
        // A failing hook does not cancel the others here, and the scope returns only after every
        // async child completes.
        supervisorScope {
            hooks.forEach {
                async { it.invoke() }
            }
        }
    }

}
