/*
 * Resolves UI renderers from Koin and caches them: UiRenderModules are looked up by string name,
 * and EntityRenderers by the entity class under a TypeQualifier. When a lookup finds nothing, a
 * placeholder that shows a "No renderer" text is cached instead, so a missing binding shows up in
 * the UI rather than throwing. renderDynamic picks the renderer from the entity's runtime class.
 */
package com.jetbrains.toolbox.ui.rhizome

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.toolbox.ui.frontend.UiRenderModule

import java.util.concurrent.ConcurrentHashMap

import kotlin.reflect.KClass

import org.koin.core.Koin
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named

class EntityRendererHelper(private val koin: Koin) {
    private val moduleCache = ConcurrentHashMap<String, UiRenderModule>()
    private val entityCache = ConcurrentHashMap<KClass<*>, EntityRenderer<*>>()

    fun getOrNull(id: String): UiRenderModule? {
        // Null means get fell back to the placeholder. The placeholder stays cached, so a binding
        // added to Koin later is never seen for that id.
        return get(id).takeIf { it !is UiRenderModuleDummy }
    }

    fun get(id: String): UiRenderModule {
        return moduleCache.getOrPut(id) {
            koin.getOrNull<UiRenderModule>(named(id)) ?: UiRenderModuleDummy(id)
        }
    }

    private class UiRenderModuleDummy(private val id: String) : UiRenderModule {
        @Composable
        override fun render(vararg data: Any) {
            Text("No renderer found for $id")
        }
    }

    private object DummyRenderer : EntityRenderer<Entity> {
        @Composable
        override fun render(
            entity: Entity,
            modifier: Modifier
        ) {
            Text("No renderer for ${entity::class.simpleName}")
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Entity> getRenderer(clazz: KClass<T>): EntityRenderer<T> {
        // The key is the exact runtime class. A subclass without its own binding gets
        // DummyRenderer, not its parent's renderer.
        return entityCache.getOrPut(clazz) {
            koin.getOrNull<EntityRenderer<*>>(TypeQualifier(clazz)) ?: DummyRenderer
        } as EntityRenderer<T>
    }

    @Suppress("UNCHECKED_CAST")
    @Composable
    fun renderDynamic(entity: Entity, modifier: Modifier = Modifier) {
        (getRenderer(entity::class) as EntityRenderer<Entity>).render(entity, modifier)
    }
}
