package com.jetbrains.toolbox.platform.logging

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import org.tinylog.ThreadContext

/**
 * A prefix for the log lines written while a coroutine runs ("Refresh / Plugin X"): it is put into tinylog's thread
 * context under "logPrefix" whenever the coroutine is on a thread, and taken away when it leaves.
 */
class LogPrefixElement(val prefix: String) : ThreadContextElement<String?> {
    companion object Key : CoroutineContext.Key<LogPrefixElement>

    override val key: CoroutineContext.Key<*> get() = Key

    override fun updateThreadContext(context: CoroutineContext): String? {
        val old = ThreadContext.get(MDC_KEY)
        ThreadContext.put(MDC_KEY, prefix)
        return old
    }

    override fun restoreThreadContext(context: CoroutineContext, oldState: String?) {
        if (oldState == null) ThreadContext.remove(MDC_KEY) else ThreadContext.put(MDC_KEY, oldState)
    }
}

private const val MDC_KEY = "logPrefix"

fun logPrefixContext(prefix: String): CoroutineContext = LogPrefixElement(prefix)

/** Runs [block] with [prefix] added after the prefix already in force. */
suspend fun <T> withAppendedLogPrefix(prefix: String, block: suspend CoroutineScope.() -> T): T {
    val current = currentCoroutineContext()[LogPrefixElement]?.prefix
    return withContext(logPrefixContext(if (current == null) prefix else "$current / $prefix"), block)
}

/** The log prefix of this context, to carry over into a scope made elsewhere (a plugin's). */
fun CoroutineContext.mdcContext(): CoroutineContext = this[LogPrefixElement] ?: EmptyCoroutineContext

suspend fun currentMdcContext(): CoroutineContext = currentCoroutineContext().mdcContext()
