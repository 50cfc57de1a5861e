package com.jetbrains.toolbox.ui.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ui.rhizome.EntityRenderer
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkRhizomeContentEntity

/** Draws the kitchen sink's "Rhizome" tab: the content entity that tab holds. */
class KitchenSinkRhizomeRenderer : EntityRenderer<KitchenSinkRhizomeContentEntity> {
    @Composable
    override fun render(entity: KitchenSinkRhizomeContentEntity, modifier: Modifier) {
        Text("Rhizome entity #${entity.eid}", modifier)
    }
}
