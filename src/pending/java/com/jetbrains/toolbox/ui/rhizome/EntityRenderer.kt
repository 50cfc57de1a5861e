package com.jetbrains.toolbox.ui.rhizome

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.rhizomedb.Entity

/**
 * Implementations are resolved per entity class by EntityRendererHelper.getRenderer.
 */
interface EntityRenderer<T : Entity> {
    @Composable
    fun render(entity: T, modifier: Modifier = Modifier)
}
