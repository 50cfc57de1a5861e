/*
 * Supplies a screen id by delegating to an id provider captured during composition from the
 * template's templateId.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.rhizome.ui.IdProvider
import com.jetbrains.toolbox.rhizome.ui.captureId

class AddServerFromTemplateScreenIdProvider private constructor(
    private val templateIdProvider: IdProvider<String>,
) : IdProvider<String> {
  override fun get(): String = templateIdProvider.get()

  companion object {
    @Composable
    fun create(template: McpServerTemplate): AddServerFromTemplateScreenIdProvider {
      // A templateId of "abc" gives "add-server-from-template-abc". The private constructor leaves
      // this factory as the only way to build the provider.
      val idProvider = captureId { "add-server-from-template-" + template.templateId }
      return AddServerFromTemplateScreenIdProvider(idProvider)
    }
  }
}
