/*
 * Registers Koin singletons for the app's coroutine contexts and scopes. The kernel is started
 * from the "raw" scope, every registered EntityType and a named Path. The unqualified context
 * merges "raw" with the kernel's context, and the unqualified scope wraps that merge.
 */
package com.jetbrains.toolbox.app.bootstrap

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.rhizome.initializeKernel
import java.nio.file.Path
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.dsl.onClose

val appBootstrapModule = module {
  // SupervisorJob keeps one failing child from cancelling its siblings; an exception handler is
  // added only when one is registered.
  single<CoroutineContext>(named("raw")) {
    val raw = SupervisorJob() +
      Dispatchers.IO +
      CoroutineName("Global Toolbox Context") +
      (getOrNull<CoroutineExceptionHandler>() ?: EmptyCoroutineContext)
    raw
  } onClose { raw -> if (raw != null) runBlocking { raw.job.cancelAndJoin() } }
  single<CoroutineScope>(named("raw")) { CoroutineScope(get<CoroutineContext>(named("raw"))) }

  single<CoroutineContext>(named("rhizome")) {
    val kernel = initializeKernel(
      get<CoroutineScope>(named("raw")),
      false,
      getAll<EntityType<*>>(),
      get<Path>(named("rhizome"))
    )
    return@single kernel
  }

  // With plus, elements on the right replace same-keyed elements on the left, so the kernel's
  // elements win.
  single<CoroutineContext> { get<CoroutineContext>(named("raw")) + get<CoroutineContext>(named("rhizome")) }
  single<CoroutineScope> { CoroutineScope(get<CoroutineContext>()) }
}
