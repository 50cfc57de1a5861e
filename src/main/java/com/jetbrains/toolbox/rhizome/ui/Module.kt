/*
 * Provides one shared RhizomeComposeContextProvider, built from the coroutine context named
 * rhizome and the container's CoroutineScope.
 */
package com.jetbrains.toolbox.rhizome.ui

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.module

/** The kernel context that windows compose against. */
val rhizomeComposeModule = module {
  single { RhizomeComposeContextProvider(get<CoroutineContext>(named("rhizome")), get<CoroutineScope>()) }
}
