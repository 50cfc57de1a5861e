/*
 * Provides a deprecated Koin module extension that registers a UiRenderModule singleton under a
 * qualifier named by a screen id.
 */
package com.jetbrains.toolbox.ui.koin

import com.jetbrains.toolbox.ui.frontend.UiRenderModule

import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Registers a singleton [UiRenderModule] qualified by [screenId].
 */
@Deprecated(
    message = "UiRenderModule is marked for removal. Prefer screen<T> for new code.",
)
fun Module.renderer(
    screenId: String,
    definition: Scope.(ParametersHolder) -> UiRenderModule,
) {
    // Lookups must pass named() with the same screenId string to resolve this renderer.
    single<UiRenderModule>(named(screenId), definition = definition)
}
