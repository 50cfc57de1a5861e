/*
 * Renders the add-from-template card, or a not-found card when the screen's template no longer
 * exists.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.feature.mcp.ui.components.NotFoundCard
import com.jetbrains.toolbox.ui.common.UiRenderer

class AddServerFromTemplateScreenRenderer : UiRenderer<AddServerFromTemplateScreen> {
  @Composable
  override fun render(data: AddServerFromTemplateScreen) {
    val template = data.template
    // Returning early keeps the card from rendering with a template that is absent from the
    // database.
    if (!template.exists()) {
      NotFoundCard()
      return
    }
    AddServerFromTemplateCard(template)
  }
}
