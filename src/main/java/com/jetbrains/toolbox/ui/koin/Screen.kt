package com.jetbrains.toolbox.ui.koin

import com.jetbrains.toolbox.ui.common.UiRenderer
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Registers the renderer of screens whose data is a [T], under T's JVM class name, where
 * rendererFor looks it up.
 */
inline fun <reified T : Any> Module.screen(noinline definition: Scope.(ParametersHolder) -> UiRenderer<T>) {
    single<UiRenderer<*>>(named(T::class.java.name), definition = definition)
}
