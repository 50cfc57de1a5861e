package com.jetbrains.toolbox.ui.rhizome

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.rhizomedb.Entity
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.scope.Scope

/**
 * Implementations are resolved per entity class by EntityRendererHelper.getRenderer.
 */
interface EntityRenderer<T : Entity> {
    @Composable
    fun render(entity: T, modifier: Modifier = Modifier)
}

/**
 * Registers the renderer of entities of type [T] under T's TypeQualifier, where
 * EntityRendererHelper.getRenderer looks it up.
 */
inline fun <reified T : Entity> Module.entityRenderer(noinline definition: Scope.(ParametersHolder) -> EntityRenderer<T>) {
    single<EntityRenderer<*>>(TypeQualifier(T::class), definition = definition)
}
