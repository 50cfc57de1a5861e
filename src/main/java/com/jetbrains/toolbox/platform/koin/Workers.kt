package com.jetbrains.toolbox.platform.koin

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.Job
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.onClose

/**
 * Where a worker runs: a coroutine scope of its own (a child of the container's CoroutineScope, cancelled when the
 * container closes) and the container's definitions through [get] and [getAll].
 */
class WorkerScope(val koinScope: Scope, coroutineScope: CoroutineScope) : CoroutineScope by coroutineScope {
    inline fun <reified T : Any> get(): T = koinScope.get()

    inline fun <reified T : Any> getAll(): List<T> = koinScope.getAll()
}

/** A named background job that starts with the container: [block] runs once, at start, and launches what it needs. */
fun Module.worker(name: String, block: WorkerScope.() -> Unit) {
    single<CoroutineScope>(named("worker:$name"), createdAtStart = true) {
        val parent = get<CoroutineScope>()
        val scope = CoroutineScope(parent.coroutineContext + SupervisorJob(parent.coroutineContext[Job]) + CoroutineName(name))
        WorkerScope(this, scope).block()
        scope
    } onClose { it?.cancel() }
}
